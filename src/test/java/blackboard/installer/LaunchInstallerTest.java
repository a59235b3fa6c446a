/*
 * Runs the built jar in a separate process with each test's own temporary directory as its working
 * directory, then checks the exit code, the combined output and the files left. The test config's
 * licence file holds only an empty element and is refused. Runs that reach validation therefore
 * stop there, before anything is extracted or saved.
 */
package blackboard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jar run as a user runs it.
 */
public class LaunchInstallerTest
{
  /**
   * Not static, so each test gets a fresh directory and its own bb-installer-log.txt in the
   * working directory.
   */
  @TempDir
  Path _dir;

  @Test
  public void helpPrintsUsageAndExitsZero() throws Exception
  {
    InstallerTestSupport.Run run = InstallerTestSupport.runJar(_dir, Map.of(), "-h");
    assertEquals(0, run.exit);
    assertTrue(run.out.contains("-uninstall     Run an unattended uninstallation."), run.out);
    assertTrue(run.out.contains("DESTINATION    Install to the specified directory."), run.out);
  }

  @Test
  public void unattendedInstallStopsAtTheRefusedLicence() throws Exception
  {
    Path config = InstallerTestSupport.writeConfig(_dir);

    InstallerTestSupport.Run run = InstallerTestSupport.runJar(_dir, Map.of(),
        "-quiet", "-config", config.toString(), _dir.resolve("dest").toString());

    // A -1 exit status is seen as 255 by the parent process on POSIX systems.
    assertEquals(255, run.exit, run.out);
    String refused = "The license file " + _dir.resolve("licence.xml") + " is not valid.";
    assertTrue(run.out.contains(refused), run.out);
    assertTrue(Files.readString(_dir.resolve("bb-installer-log.txt")).contains(refused));
    // nothing is extracted or saved
    assertFalse(Files.exists(_dir.resolve("dest/blackboard/tools")));
    assertFalse(Files.exists(_dir.resolve("dest/blackboard/config/bb-config.properties")));
  }

  @Test
  public void reportStopsAtTheRefusedLicence() throws Exception
  {
    Path config = InstallerTestSupport.writeConfig(_dir);

    InstallerTestSupport.Run run = InstallerTestSupport.runJar(_dir, Map.of(),
        "-report", "-config", config.toString(), _dir.resolve("dest").toString());

    assertEquals(255, run.exit, run.out);
    assertTrue(run.out.contains("The license file " + _dir.resolve("licence.xml") + " is not valid."), run.out);
    // A refused licence stops the report before any report file is written.
    assertFalse(Files.exists(_dir.resolve("update-report.log")));
  }

  @Test
  public void appserverInstallOnANewMachineGoesOnToValidation() throws Exception
  {
    Path config = InstallerTestSupport.writeConfig(_dir);
    // On a new machine there is no bb-config.properties for this type to read; the output never
    // mentions it and the run reaches the licence check.
    Files.writeString(config, "bbinstaller.installation.type=installer.installoption.appserver\n",
        java.nio.file.StandardOpenOption.APPEND);

    InstallerTestSupport.Run run = InstallerTestSupport.runJar(_dir, Map.of(),
        "-quiet", "-config", config.toString(), _dir.resolve("dest").toString());

    assertFalse(run.out.contains("bb-config.properties"), run.out);
    assertTrue(run.out.contains("The license file " + _dir.resolve("licence.xml") + " is not valid."), run.out);
  }

  @Test
  public void failedUninstallExitsMinusOneAndKeepsTheInstallation() throws Exception
  {
    // A minimal installed tree: a settings file, a backend script that exits 3, and an ant file
    // under system/build/ant/bin.
    Path dest = Files.createDirectories(_dir.resolve("blackboard"));
    Files.createDirectories(dest.resolve("config"));
    Files.writeString(dest.resolve("config/bb-config.properties"),
        "antargs.licensefile.path=" + _dir.resolve("licence.xml") + "\n");
    Files.createDirectories(dest.resolve("tools/admin"));
    Files.writeString(dest.resolve("tools/admin/ProductionInstaller.sh"), "exit 3\n");
    Files.createDirectories(dest.resolve("system/build/ant/bin"));
    Files.writeString(dest.resolve("system/build/ant/bin/ant"), "\n");

    InstallerTestSupport.Run run = InstallerTestSupport.runJar(_dir, Map.of(), "-uninstall", _dir.toString());

    assertEquals(255, run.exit, run.out);
    assertTrue(run.out.contains("The uninstall failed."), run.out);
    // The failed uninstall removed nothing; the backend script is still in place.
    assertTrue(Files.exists(dest.resolve("tools/admin/ProductionInstaller.sh")));
  }
}
