/*
 * Starts one installer over a temporary directory that already holds an installed
 * bb-config.properties and an unpacked payload. It then checks, in declared order, that the run is
 * treated as an update and how install options reshape the page list. Both tests share the static
 * installer and the Installer's static state. The order matters because the second test changes
 * the install type through handleOption, which could fail the first test's update check if it ran
 * earlier.
 */
package blackboard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.ui.UIFactory;
import blackboard.installer.ui.Workflow;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * An existing installation is updated, and the install options choose their pages.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UpdateTest
{
  /**
   * Static so that the installed config written once in setup stays in place for both ordered
   * tests.
   */
  @TempDir
  static Path _dir;

  static Installer _installer;

  @BeforeAll
  static void startOnAnExistingInstallation() throws Exception
  {
    Path dest = Files.createDirectories(_dir.resolve("blackboard/config"));
    // These are the installed settings: the first test expects the password to survive startup
    // while the institution name is overridden by the config file, and the trailing empty string
    // ends the file with a newline.
    Files.writeString(dest.resolve("bb-config.properties"), String.join("\n",
        "bbconfig.version.number=9.1.0.0",
        "bbconfig.database.bbadmin.db.password=installedpw",
        "antargs.licensefile.path=" + _dir.resolve("licence.xml"),
        "bbconfig.inst.name=Installed College", ""));
    Path config = InstallerTestSupport.writeConfig(_dir);
    // Started only after the installed config exists, so startup finds it and treats the run as an
    // update.
    _installer = InstallerTestSupport.startInstaller(config, _dir);
    // The payload is unpacked into the destination before any test runs the backend target.
    Installer.archiver().extract("payload", Installer.destdir());
  }

  @Test
  @Order(1)
  public void existingInstallationIsUpdatedKeepingItsPasswords() throws Exception
  {
    assertTrue(Installer.getInstallType().isUpdate(), Installer.getInstallType().toString());
    assertEquals("true", Installer.getIfInstantiated("bbinstaller.basedir.contains.app"));
    // the config file wins over the installed settings, but not for the passwords
    assertEquals("Example College", Installer.getIfInstantiated("bbconfig.inst.name"));
    assertEquals("installedpw", Installer.getIfInstantiated("bbconfig.database.bbadmin.db.password"));

    // Exit code 0 is required; the backend log then shows the install type the backend was handed.
    assertEquals(0, _installer.runBackendTarget("install"));
    String backend = Files.readString(Path.of(Installer.destdir(), "logs/backend.log"));
    assertTrue(backend.contains("BB_INSTALLTYPE_FRESHINSTALL=false"), backend);
  }

  @Test
  @Order(2)
  public void installOptionsChooseTheirPages()
  {
    // handleOption reports whether the option is known and, when it is, replaces the page list and
    // may change the install type.
    Workflow workflow = new Workflow(new UIFactory(UIFactory.UI_TYPE_TEXT));

    assertTrue(workflow.handleOption("installer.installoption.license"));
    assertTrue(workflow.getPages().contains("installer.page.licensefile"));
    assertFalse(workflow.getPages().contains("installer.page.licenseagreement"));

    assertTrue(workflow.handleOption("installer.installoption.reconfigure"));
    assertTrue(workflow.getPages().contains("installer.page.databaseserver"));
    assertFalse(workflow.getPages().contains("installer.page.licenseagreement"));

    assertTrue(workflow.handleOption("installer.installoption.update.appserver"));
    assertTrue(Installer.getInstallType().isAppserverUpdate());
    // the server type cannot be read from the installed database, so it is asked
    assertEquals("[installer.page.welcome, installer.page.destination, installer.page.installation, "
        + "installer.page.server.type, installer.page.summary, installer.page.progress]",
        workflow.getPages().toString());

    assertTrue(workflow.handleOption("installer.installoption.appserver"));
    assertTrue(Installer.getInstallType().isAppserverInstall());
    assertTrue(workflow.getPages().contains("installer.page.licenseagreement"));

    // An unknown option returns false and leaves the install type set by the previous option.
    assertFalse(workflow.handleOption("installer.installoption.unknown"));
    assertTrue(Installer.getInstallType().isAppserverInstall());
  }
}
