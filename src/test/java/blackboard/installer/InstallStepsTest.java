/*
 * Performs by hand the steps a full install runs after validation, in a temporary directory, then
 * checks the tree, the backend run, the report and the uninstall. The methods run in @Order
 * because each one uses what the earlier ones left. The first runs the backend install target and
 * the post-installation hooks. The second adds an obsolete file and closes the loggers. The third
 * runs the jar with -uninstall in a separate process against the same directory.
 */
package blackboard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.hook.InstallerHookManager;
import blackboard.installer.validation.DatabaseDetailsValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The steps a full install runs once its settings are valid, started behind the licence check,
 * then the report and the uninstall of the tree they leave.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class InstallStepsTest
{
  @TempDir
  static Path _dir;

  static Installer _installer;
  static String _dest;
  static Path _licence;

  @BeforeAll
  static void installBehindTheLicenceCheck() throws Exception
  {
    // no licence path in the config: the licence setter finds the licence in the installation
    String config = InstallerTestSupport.completeConfig(_dir.resolve("unused.xml"))
        .replaceAll("antargs.licensefile.path=.*\n", "")
        + "bbconfig.base.shared.dir=" + _dir.resolve("shared") + "\n";
    Path configFile = Files.writeString(_dir.resolve("install.properties"), config);
    // The destination is the temp directory itself; destdir() resolves to its blackboard
    // subdirectory, as the first test asserts.
    _installer = InstallerTestSupport.startInstaller(configFile, _dir);
    _dest = Installer.destdir();
    // Written after readProperties but before the backend run, whose environment must carry this
    // exact path.
    _licence = Files.createDirectories(Path.of(_dest, "config", "license")).resolve("blackboard-license.xml");
    Files.writeString(_licence, "<license/>\n");

    // what install() does after validation
    Installer._properties.save(_dest + "/config/bb-config.properties");
    Installer.archiver().extractFile("authentication.properties", _dest + "/config/");
    // Pre-installation hooks run before clean and extraction; on a full install the update-only
    // hooks skip their work.
    InstallerHookManager.runPreInstallationHooks(_installer);
    Installer.archiver().clean(_dest);
    Installer.archiver().extract("payload", _dest);
    // Shared content goes to the directory the config adds, where the first test looks for README.
    Installer.archiver().extract("content", Installer.getIfInstantiated("bbconfig.base.shared.dir"));
    new BbFileRearranger(_dest).rearrange();
  }

  @Test
  @Order(1)
  public void installLeavesTheProductTreeAndRunsTheBackend() throws Exception
  {
    assertEquals(_dir.resolve("blackboard").toString(), _dest);
    assertTrue(Files.isRegularFile(Path.of(_dest, "tools/admin/ProductionInstaller.sh")));
    assertTrue(Files.isRegularFile(Path.of(_dest, "config/authentication.properties")));
    assertTrue(Files.readString(Path.of(_dest, "config/bb-config.properties"))
        .contains("bbconfig.base.shared.dir=" + _dir.resolve("shared")));
    assertTrue(Files.isRegularFile(_dir.resolve("shared/README")));

    // runBackendTarget returns the backend's exit code; 0 is success.
    assertEquals(0, _installer.runBackendTarget("install"));
    InstallerHookManager.runPostInstallationHooks(_installer);

    String backend = Files.readString(Path.of(_dest, "logs/backend.log"));
    assertTrue(backend.contains("backend target: install"), backend);
    assertTrue(backend.contains("BB_INSTALLTYPE_FRESHINSTALL=true"), backend);
    // the licence path the setter found on the way
    assertTrue(backend.contains("BB_LICENSEFILE_PATH=" + _licence), backend);
  }

  @Test
  @Order(2)
  public void reportListsTheFilesAnUpdateWouldRemove() throws Exception
  {
    // This file is not in the payload, so the report must list it, while a payload file such as
    // the backend script must not be listed.
    Path obsolete = Files.writeString(Path.of(_dest, "webapps/obsolete.jsp"), "old\n");
    Installer.archiver().report(_dest);
    // the database conversion report is refused: no database server runs here
    SQLException refused = assertThrows(SQLException.class,
        () -> new DatabaseDetailsValidator().runDatabaseValidation());
    // The refusal is checked by the code in its message.
    assertTrue(refused.getMessage().contains("ORA-12541"), refused.toString());
    // The loggers are closed before the log file is read whole; later steps in this JVM log
    // nothing more.
    Installer.closeLoggers();
    String log = Files.readString(Path.of(_installer.getLogFilename()));
    assertTrue(log.contains("/webapps/obsolete.jsp"), log);
    assertFalse(log.contains("/tools/admin/ProductionInstaller.sh"), log);
    // A report only lists; the obsolete file is still there.
    assertTrue(Files.exists(obsolete));
  }

  @Test
  @Order(3)
  public void uninstallRemovesTheInstallationAndTheSharedContentOnly() throws Exception
  {
    Path other = Files.writeString(_dir.resolve("other.txt"), "not the installer's\n");
    Path cwd = Files.createDirectories(_dir.resolve("run"));

    // A separate JVM; its log goes into cwd, apart from the directory being uninstalled.
    InstallerTestSupport.Run run = InstallerTestSupport.runJar(cwd, Map.of(), "-uninstall", _dir.toString());

    assertEquals(0, run.exit, run.out);
    assertTrue(Files.readString(cwd.resolve("bb-installer-log.txt")).contains("backend target: uninstall"));
    assertFalse(Files.exists(Path.of(_dest)), run.out);
    // the shared content directory is emptied; the directory itself stays
    assertEquals(0, _dir.resolve("shared").toFile().list().length, run.out);
    // Files beside the installation in the same directory are left alone.
    assertTrue(Files.exists(other));
    assertTrue(Files.exists(_dir.resolve("install.properties")));
  }
}
