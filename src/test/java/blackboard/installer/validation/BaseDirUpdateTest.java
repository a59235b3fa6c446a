/*
 * Checks how the base directory validator treats a destination that already holds an installation,
 * judged by its version. It writes a destination containing blackboard/config/bb-config.properties
 * with only a version number in it. The installer is started on one holding the oldest updatable
 * version. Other destinations are then validated one by one to show an older version refused and a
 * newer one refused as a downgrade.
 */
package blackboard.installer.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.Installer;
import blackboard.installer.InstallerTestSupport;
import blackboard.installer.Strings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BaseDirValidator on a destination that holds an installation: its version decides whether this
 * installer may update it.
 */
public class BaseDirUpdateTest
{
  @TempDir
  static Path _tmp;

  private static Path _root;

  /** DESTINATION/blackboard holding an installation of the given version. */
  private static Path installation(String name, String version) throws Exception
  {
    // Only bbconfig.version.number is written; the method returns the destination's root, since
    // the installation itself sits in its blackboard subdirectory.
    Path config = Files.createDirectories(_root.resolve(name + "/blackboard/config"));
    Files.writeString(config.resolve("bb-config.properties"), "bbconfig.version.number=" + version + "\n");
    return _root.resolve(name);
  }

  /** Starts on an installation of the oldest version the installer updates. */
  @BeforeAll
  static void startInstaller() throws Exception
  {
    // The real path, so a symbolic link in the temporary location cannot make paths differ from
    // those the installer resolves.
    _root = _tmp.toRealPath();
    InstallerTestSupport.startInstaller(InstallerTestSupport.writeConfig(_root),
        installation("oldest", BaseDirValidator.REQUIRED_BB_VERSION));
  }

  private static String checkBasedir(Path dest)
  {
    Installer.setUserSuppliedProperty("bbconfig.basedir", dest.toString());
    // Clears the previous error first, so a message left from an earlier check cannot be read back
    // as this one's.
    ValidatorManager.manager().clearError("bbconfig.basedir");
    Installer.validator().validate("bbconfig.basedir");
    return Installer.validator().getError("bbconfig.basedir");
  }

  @Test
  public void installationIsUpdatedUnlessNewerOrTooOld() throws Exception
  {
    // The starting destination, at exactly the required version, raised no error and was taken as
    // an update of an installed application.
    assertNull(Installer.validator().getError("bbconfig.basedir"));
    assertTrue(Installer.getInstallType().isUpdate());
    assertEquals("true", Installer.getProperty("bbinstaller.basedir.contains.app"));
    assertEquals(Strings.formatString("installer.invalid.bb.version.number", BaseDirValidator.REQUIRED_BB_VERSION),
        checkBasedir(installation("old", "6.3.1.228")));
    String version = Installer.getProperty("bbconfig.version.number");
    // Adding ".1" makes a version one part longer and so higher than the installer's own, which is
    // refused as a downgrade.
    assertEquals(Strings.formatString("installer.cannot.downgrade.version", version),
        checkBasedir(installation("newer", version + ".1")));
  }
}
