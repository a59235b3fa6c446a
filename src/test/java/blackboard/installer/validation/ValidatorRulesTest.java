/*
 * Checks the rules of the installer's input validators, one key at a time, on a shared Installer
 * started with a written configuration and a destination under a temporary root. check stores a
 * value as user input, clears the key's error, validates it and returns null or the message.
 * Expected messages are built from the same resource keys with Strings.formatString, so they track
 * the wording. Installer state is static and shared by every test, so tests that change flags such
 * as the content system licence set them back before they end. Ports are probed with real sockets
 * on localhost and host names through real lookups.
 */
package blackboard.installer.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.BbConfig;
import blackboard.installer.Installer;
import blackboard.installer.InstallerTestSupport;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the input validators, each reached as the pages reach it: a value set as user input,
 * then ValidatorManager.validate(key), its error read back with getError(key).
 */
public class ValidatorRulesTest
{
  private static final String BASEDIR = "bbconfig.basedir";
  private static final String DB_HOST = "bbconfig.database.bbadmin.machine.fullhostname";
  private static final String DB_PORT = "bbconfig.database.bbadmin.machine.portnumber";
  private static final String LICENCE = "antargs.licensefile.path";
  private static final String CS_LICENSED = "bbinstaller.contentsystem.licensed";

  @TempDir
  static Path _tmp;

  private static Path _root;

  @BeforeAll
  static void startInstaller() throws Exception
  {
    // The real path, so a symbolic link in the temporary location does not change the paths the
    // validators compare or report.
    _root = _tmp.toRealPath();
    // The destination "dest" is only named here, not created.
    InstallerTestSupport.startInstaller(InstallerTestSupport.writeConfig(_root), _root.resolve("dest"));
  }

  /**
   * Sets value as user input and validates it: null if it is accepted, else the error shown to the
   * user ("" when the validator gives none).
   */
  private static String check(String key, String value)
  {
    Installer.setUserSuppliedProperty(key, value);
    // Clearing first means getError below can only report this validation's message.
    ValidatorManager.manager().clearError(key);
    if (Installer.validator().validate(key))
      return null;
    String error = Installer.validator().getError(key);
    // An empty string separates a refusal without a message from acceptance, which is null.
    return (null == error) ? "" : error;
  }

  private static String msg(String key, Object... args)
  {
    return Strings.formatString(key, args);
  }

  /** A localhost port that nothing listens on. */
  private static String freePort() throws Exception
  {
    return String.valueOf(InstallerTestSupport.freePort());
  }

  @Test
  public void hostNamesMustResolve()
  {
    String smtp = "bbconfig.smtpserver.hostname";
    assertNull(check(smtp, "localhost"));
    // The .invalid top-level domain is reserved and never resolves, so this host name is always
    // unknown.
    assertEquals(msg("installer.unknown.hostname", "no-such-host.invalid"), check(smtp, "no-such-host.invalid"));
    assertEquals(msg("installer.empty.value", BbConfig.getLabel(smtp)), check(smtp, ""));
    // an empty domain is stored as "" and the machine name alone must resolve
    assertNull(check("bbconfig.appserver.domainname", ""));
    // A domain of "invalid" fails the domain check with its own message, apart from unknown host
    // names.
    assertEquals(msg("installer.unknown.domainname", "invalid"), check("bbconfig.appserver.domainname", "invalid"));
    // a database on the application server's host is local
    String app = Installer.getProperty("bbconfig.appserver.fullhostname");
    // The application server's own full host name as the database host makes the database local.
    assertNull(check(DB_HOST, app));
    assertEquals("false", Installer.getProperty("bbinstaller.database.is.remote"));
    // The database machine name is the first label of the host, so "app.example.edu" would give
    // "app".
    assertEquals(app.split("\\.")[0], Installer.getProperty("bbconfig.database.bbadmin.machine.machinename"));
    // a machine name that already holds the domain keeps it once
    Installer.setUserSuppliedProperty("bbconfig.appserver.machinename", "www.example.edu");
    Installer.setUserSuppliedProperty("bbconfig.appserver.domainname", "example.edu");
    Installer.reconcileHostname("bbconfig.appserver.machinename", "bbconfig.appserver.domainname",
        "bbconfig.appserver.fullhostname");
    assertEquals("www.example.edu", Installer.getProperty("bbconfig.appserver.fullhostname"));
  }

  @Test
  public void portsMustBeFreeOrListeningAndNumbers() throws Exception
  {
    String app = "bbconfig.appserver.portnumber";
    // The database port check probes this host, so it must be where the test's socket listens.
    Installer.setUserSuppliedProperty(DB_HOST, "localhost");
    // Held open for the whole block, so its port stays in use; try-with-resources closes it
    // afterwards.
    try (ServerSocket busy = new ServerSocket(0))
    {
      String used = String.valueOf(busy.getLocalPort());
      String free = freePort();
      assertNull(check(app, free));
      // The application server needs a port nobody listens on, so the busy one is refused.
      assertEquals(msg("installer.port.in.use", used), check(app, used));
      // a port that is not a number counts as one in use
      assertEquals(msg("installer.port.in.use", "80x"), check(app, "80x"));
      // the database port must be one a server listens on
      assertNull(check(DB_PORT, used));
      // The database port is the opposite rule: a port with no listener is refused.
      assertEquals(msg("installer.port.not.in.use", free), check(DB_PORT, free));
    }
  }

  @Test
  public void passwordLengthsEmptiesAndHashes()
  {
    String admin = "antargs.default.users.administrator.password";
    // Twenty characters are accepted and twenty-one refused, with 20 passed into the message as
    // the limit.
    String twenty = "p".repeat(20);
    assertNull(check(admin, twenty));
    // Accepting a password also stores its MD5 hash under the key with ".md5" added.
    assertEquals(SystemUtil.getMD5Hash(twenty), Installer.getProperty(admin + ".md5"));
    assertEquals(msg("installer.password.too.long", 20, BbConfig.getLabel(admin)), check(admin, twenty + "p"));
    // a user password may be left empty only while no hash of it is stored
    assertEquals(msg("installer.invalid.empty.password", BbConfig.getLabel(admin)), check(admin, ""));
    // With the stored hash removed, the same empty password is accepted.
    Installer.removeProperty(admin + ".md5");
    assertNull(check(admin, ""));
    String report = "antargs.default.vi.report.user.password";
    assertEquals(msg("installer.invalid.empty.password", BbConfig.getLabel(report)), check(report, ""));
    // the database password is the default of the instance databases' passwords
    Installer.setUserSuppliedProperty("antargs.default.vi.stats.db.password", "statspw");
    // The new database password is copied to the instance database's password, but not over the
    // stats password set just before.
    assertNull(check("bbconfig.database.bbadmin.db.password", "dbpw2"));
    assertEquals("dbpw2", Installer.getProperty("antargs.default.vi.db.password"));
    assertEquals("statspw", Installer.getProperty("antargs.default.vi.stats.db.password"));
    // the content system's passwords count only when it is licensed
    String cms = "bbconfig.cs.db.cms-user.pass";
    // While the content system is not licensed its passwords are not checked, so an empty one
    // passes.
    Installer.setProperty(CS_LICENSED, "false");
    assertNull(check(cms, ""));
    Installer.setProperty(CS_LICENSED, "true");
    assertEquals(msg("installer.invalid.empty.password", BbConfig.getLabel(cms)), check(cms, ""));
    // Put back to false, because every test shares this static flag.
    Installer.setProperty(CS_LICENSED, "false");
  }

  @Test
  public void refusedDatabaseConnectionIsReported() throws Exception
  {
    String sys = "bbconfig.database.bbadmin.machine.systemuserpassword";
    String refused = Strings.getString("installer.cannot.connect.to.database");
    Installer.setUserSuppliedProperty(DB_HOST, "localhost");
    // A port nothing listens on, so any connection attempt is refused.
    Installer.setUserSuppliedProperty(DB_PORT, freePort());
    // SQL Server without an instance name (with one, the driver first asks the browser service)
    Installer.setUserSuppliedProperty("bbconfig.database.type", "mssql");
    Installer.setUserSuppliedProperty("bbconfig.database.bbadmin.machine.instancename", "");
    // The connection is attempted when the system password is checked, and a refused one gives the
    // same message for each database type.
    assertEquals(refused, check(sys, "a system password longer than twenty"));
    Installer.setUserSuppliedProperty("bbconfig.database.type", "oracle");
    Installer.setUserSuppliedProperty("bbconfig.database.bbadmin.machine.instancename", "ORCL");
    assertEquals(refused, check(sys, "a system password longer than twenty"));
    // the final check of every input tells of the connection and of the licence refused
    assertFalse(Installer.validator().validate());
    // In the full check the connection failure is filed under the instance name key.
    assertEquals(refused, Installer.validator().getError("bbconfig.database.bbadmin.machine.instancename"));
    // The licence path from the starting configuration, licence.xml under the root, is refused by
    // the full check as well.
    assertEquals(msg("installer.invalid.license", _root.resolve("licence.xml")),
        Installer.validator().getError(LICENCE));
  }

  @Test
  public void licenceFileMissingOrRefused()
  {
    Path missing = _root.resolve("missing.xml");
    assertEquals(msg("installer.file.not.found", missing), check(LICENCE, missing.toString()));
    // A directory is not accepted as a licence file and gets the same not-found message.
    assertEquals(msg("installer.file.not.found", _root), check(LICENCE, _root.toString()));
    Path licence = _root.resolve("licence.xml");
    // A file that exists but is refused as a licence gets the invalid-licence message instead.
    assertEquals(msg("installer.invalid.license", licence), check(LICENCE, licence.toString()));
  }

  @Test
  public void baseAndSharedDirectoriesAreFullPaths() throws Exception
  {
    String shared = "bbconfig.base.shared.dir";
    // Relative paths are refused with the path as typed in the message.
    assertEquals(msg("installer.dirname.not.absolute", "rel/dir"), check(BASEDIR, "rel/dir"));
    Path home = _root.resolve("home");
    // The path is normalized and "blackboard" appended, so home/x/.. becomes home/blackboard.
    assertNull(check(BASEDIR, home + "/x/.."));
    assertEquals(home + "/blackboard", Installer.getProperty(BASEDIR));
    // A path already ending in blackboard is kept as it is, not given a second blackboard.
    assertNull(check(BASEDIR, home + "/blackboard"));
    assertEquals(home + "/blackboard", Installer.getProperty(BASEDIR));
    // where no directory can be made there is no disk space
    Path file = Files.writeString(_root.resolve("plain-file"), "x");
    // The message carries 500000000 bytes as the need and what DiskSpaceValidator reports
    // available; a directory cannot be made below a plain file.
    assertEquals(msg("installer.disk.space.invalid", 500000000L, DiskSpaceValidator.getBytesAvailable()),
        check(BASEDIR, file + "/sub"));
    assertEquals(msg("installer.dirname.not.absolute", "content"), check(shared, "content"));
    // The shared directory is normalized too, but gets nothing appended.
    assertNull(check(shared, _root + "/a/../shared"));
    assertEquals(_root + "/shared", Installer.getProperty(shared));
    // The content system's users storage follows the shared directory, as shared/storage/users.
    assertEquals(_root + "/shared/storage/users", Installer.getProperty("bbconfig.cs.external.data.users"));
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  public void javaHomeOfThisMachinePasses() throws Exception
  {
    String java = "bbconfig.java.home";
    // The Java running this test is accepted as a Java home.
    assertNull(check(java, System.getProperty("java.home")));
    // The root holds no bin/java, so it is refused as not found.
    assertEquals(msg("installer.javahome.not.found", _root), check(java, _root.toString()));
    // a Java older than 1.5, which fills its standard output before it writes the version
    Path old = _root.resolve("old-java");
    Path exe = Files.createDirectories(old.resolve("bin")).resolve("java");
    // The script writes 200000 bytes to standard output before its version line on standard error;
    // a check that did not read standard output could block on a full pipe, and the 60-second
    // timeout would then fail the test.
    Files.writeString(exe, "#!/bin/sh\nhead -c 200000 /dev/zero\necho 'java version \"1.4.2_19\"' >&2\n");
    // Execute permission is needed to run the script; setting it requires a POSIX file system.
    Files.setPosixFilePermissions(exe, PosixFilePermissions.fromString("rwxr-xr-x"));
    assertEquals(msg("installer.java.incorrect.version", old), check(java, old.toString()));
  }

  @Test
  public void databaseAndContentDirectories()
  {
    String data = "bbconfig.database.bbadmin.db.datadir";
    // A local database on a fresh install, the case where the data directory is made by the check.
    Installer.setProperty("bbinstaller.database.is.remote", "false");
    Installer.setProperty("bbinstaller.basedir.contains.app", "false");
    Path local = _root.resolve("db/data");
    assertNull(check(data, local.toString()));
    assertTrue(Files.isDirectory(local));
    // Relative directories are refused here as well.
    assertEquals(msg("installer.dirname.not.absolute", "data"), check(data, "data"));
    // the directory of a remote database is not made here
    Installer.setProperty("bbinstaller.database.is.remote", "true");
    // For a remote database a path that does not exist is accepted and nothing is created.
    assertNull(check("bbconfig.database.bbadmin.db.oracle.indexdir", _root.resolve("remote/index").toString()));
    assertFalse(Files.exists(_root.resolve("remote")));
    // an update needs the existing directory
    Installer.setProperty("bbinstaller.database.is.remote", "false");
    // An update expects the data directory to exist; a missing one is refused without a message,
    // hence "".
    Installer.setProperty("bbinstaller.basedir.contains.app", "true");
    assertEquals("", check(data, _root.resolve("gone").toString()));
    // Restored so later checks run as a fresh install.
    Installer.setProperty("bbinstaller.basedir.contains.app", "false");

    // the content system's data directories are made only when it is licensed
    String courses = "bbconfig.cs.external.data.courses";
    Installer.setProperty(CS_LICENSED, "false");
    // Unlicensed, the content system's directories are not checked, so even a relative path
    // passes.
    assertNull(check(courses, "relative"));
    Installer.setProperty(CS_LICENSED, "true");
    assertEquals(msg("installer.dirname.not.absolute", "relative"), check(courses, "relative"));
    assertNull(check(courses, _root.resolve("cs/courses").toString()));
    // Once licensed, an absolute directory is accepted and created.
    assertTrue(Files.isDirectory(_root.resolve("cs/courses")));
    // Put back to false for the other tests sharing this flag.
    Installer.setProperty(CS_LICENSED, "false");
  }

  @Test
  public void institutionAddressAndType()
  {
    String email = "bbconfig.admin.email";
    String type = "bbconfig.inst.type";
    assertNull(check(email, "admin@example.edu"));
    // The space makes the address invalid.
    assertEquals(msg("installer.invalid.email.address", "admin@exa mple"), check(email, "admin@exa mple"));
    assertNull(check(type, "higher education"));
    // The institution type is matched regardless of case and stored with its listed spelling.
    assertEquals("Higher Education", Installer.getProperty(type));
    // A type not in the list is refused with a message that names no value.
    assertEquals(Strings.getString("installer.invalid.institution.type"), check(type, "Circus"));
    assertEquals(msg("installer.empty.value", BbConfig.getLabel("bbconfig.inst.zip")), check("bbconfig.inst.zip", ""));
  }

  @Test
  public void collabKeystoreAndStartType()
  {
    String keystore = "bbconfig.collabserver.keystore.filename";
    String start = "bbconfig.collabserver.service.starttype.win";
    String collab = "bbconfig.collabserver.fullhostname.default";
    assertNull(check(keystore, ""));
    // An empty keystore name takes a default under the base directory's apps/collab-server/config.
    assertEquals(Installer.getProperty(BASEDIR) + "/apps/collab-server/config/collab.keystore",
        Installer.getProperty(keystore));
    assertNull(check("bbconfig.collabserver.keystore.password", ""));
    // An empty keystore password is accepted and stored as this placeholder text.
    assertEquals("<keystore-password>", Installer.getProperty("bbconfig.collabserver.keystore.password"));
    // started with the web server when both run on one host, unless run.on.localhost is false
    Installer.setUserSuppliedProperty("bbconfig.webserver.fullhostname", "localhost");
    Installer.setUserSuppliedProperty("bbconfig.collabserver.run.on.localhost", "true");
    // Upper case still counts as the web server's host, so the name is compared without regard to
    // case.
    Installer.setUserSuppliedProperty(collab, "LOCALHOST");
    assertNull(check(start, "AUTO_START"));
    // Same host and run.on.localhost true, so the requested AUTO_START is kept.
    assertEquals("AUTO_START", Installer.getProperty(start));
    Installer.setUserSuppliedProperty(collab, "collab.example.edu");
    assertNull(check(start, "AUTO_START"));
    // On another host the start type becomes DEMAND_START whatever was asked.
    assertEquals("DEMAND_START", Installer.getProperty(start));
    Installer.setUserSuppliedProperty(collab, "localhost");
    Installer.setUserSuppliedProperty("bbconfig.collabserver.run.on.localhost", "false");
    assertNull(check(start, "AUTO_START"));
    // Same host, but run.on.localhost false also forces DEMAND_START.
    assertEquals("DEMAND_START", Installer.getProperty(start));
  }

  @Test
  public void serverTypeAndPlatform()
  {
    String type = "bbconfig.server.type";
    assertNull(check(type, "production"));
    // The server type is matched regardless of case and stored in its listed spelling.
    assertEquals("Production", Installer.getProperty(type));
    assertNull(check(type, "no such type"));
    // An unknown server type is not refused but replaced by Development.
    assertEquals("Development", Installer.getProperty(type));
    // os-level.properties names the platform the installer is built for
    PlatformValidator platform = new PlatformValidator();
    String os = System.getProperty("os.name");
    // Checks the running system's os.name against the target platform and accepts this machine,
    // whose target is Linux.
    assertTrue(platform.validate());
    assertEquals("Linux", PlatformValidator.targetPlatform());
    try
    {
      System.setProperty("os.name", "SunOS");
      // With os.name reporting another system, the platform check fails.
      assertFalse(platform.validate());
    }
    finally
    {
      // System properties are JVM-wide, so os.name is restored even if the assertion fails.
      System.setProperty("os.name", os);
    }
  }
}
