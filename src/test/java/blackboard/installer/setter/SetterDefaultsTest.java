/*
 * Starts one installer from a config stripped of its database type and licence path. It then
 * checks what the setters fill in for bb-defaults.properties, how @key@ references resolve, and
 * which validators, setters and hooks are found in the built jar. All tests share the Installer's
 * static properties and run in no fixed order, so each test that changes a property or a JVM
 * system property restores it in a finally block.
 */
package blackboard.installer.setter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.installer.ConcreteClassLoader;
import blackboard.installer.Installer;
import blackboard.installer.InstallerTestSupport;
import blackboard.installer.Properties;
import blackboard.installer.hook.PostInstallationHook;
import blackboard.installer.hook.PreInstallationHook;
import blackboard.installer.validation.Validator;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The defaults that setters compute for the @key@ values of bb-defaults.properties, and the
 * managers that find the setters, validators and hooks in the built jar.
 */
public class SetterDefaultsTest
{
  /**
   * Static because the installer is started once for the whole class in startInstaller.
   */
  @TempDir
  static Path _tmp;

  private static Path _root;
  private static Path _base;
  private static Path _licence;

  /**
   * A config without database type and licence path but with a shared directory of its own; the
   * licence lies where an installation keeps it.
   */
  @BeforeAll
  static void startInstaller() throws Exception
  {
    // Resolved to its real path so that the expected paths still match when the temporary
    // directory sits behind a symbolic link.
    _root = _tmp.toRealPath();
    _base = _root.resolve("dest/blackboard");
    // The licence sits in config/license under the base directory;
    // licenceIsLookedForInTheInstallation shows the setter looks for it there.
    _licence = Files.createDirectories(_base.resolve("config/license")).resolve("blackboard-license.xml");
    Files.writeString(_licence, "<license/>\n");
    // Dropping these two lines leaves the database type and licence path to their setters. The
    // joiner's suffix ends the text with a newline, so the appended shared-dir line stands on its
    // own.
    String config = InstallerTestSupport.completeConfig(_licence).lines()
        .filter(l -> !l.startsWith("bbconfig.database.type=") && !l.startsWith("antargs.licensefile.path="))
        .collect(Collectors.joining("\n", "", "\n"))
        + "bbconfig.base.shared.dir=" + _root.resolve("shared") + "\n";
    // The destination is dest, so the expected base directory is dest/blackboard.
    InstallerTestSupport.startInstaller(Files.writeString(_root.resolve("install.properties"), config),
        _root.resolve("dest"));
  }

  /**
   * Simple class names go into a set, so the comparisons ignore load order and duplicates.
   */
  private static Set<String> names(List<?> objects)
  {
    return objects.stream().map(o -> o.getClass().getSimpleName()).collect(Collectors.toSet());
  }

  private static String md5(String password) throws Exception
  {
    // The hash is taken over the UTF-16LE bytes and printed as upper-case hex, the form the
    // administrator password default must match. For a 7-character password that is 14 bytes in
    // and 32 hex digits out.
    byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_16LE));
    return HexFormat.of().withUpperCase().formatHex(digest);
  }

  @Test
  public void managersFindValidatorsSettersAndHooksInTheJar() throws Exception
  {
    // The archiver must be the built jar, since the sets below are the classes found in it.
    assertEquals(InstallerTestSupport.JAR.toString(), Installer.archiver().getName());
    assertEquals(Set.of("BaseDirValidator", "CSDataDirValidator", "CollabKeystoreValidator",
        "CollabStartTypeValidator", "DatabaseConnectionValidator", "DatabaseDetailsValidator",
        "DatabaseDirValidator", "DiskSpaceValidator", "HostnameValidator", "IISValidator",
        "InstitutionInfoValidator", "JavaDirValidator", "LicenseFileValidator", "MSSqlSettingsValidator",
        "PasswordValidator", "PlatformValidator", "PortValidator", "ServerTypeValidator"),
        names(ConcreteClassLoader.loadConcreteClasses(Validator.class)));
    assertEquals(Set.of("DatabasePortSetter", "DatabaseTypeSetter", "DirectorySetter", "HostnameSetter",
        "JKConnectorSetter", "LicenseFileSetter", "PasswordSetter", "ServerTypeSetter"),
        names(ConcreteClassLoader.loadConcreteClasses(Setter.class)));
    assertEquals(Set.of("DatabaseConversionReportHookImpl", "XythosPreUpdateHook"),
        names(ConcreteClassLoader.loadConcreteClasses(PreInstallationHook.class)));
    assertEquals(Set.of("LocaleDiffToolHookImpl", "MSSqlSettingsHookImpl", "ServerTypeUpdateHook",
        "SystemHistoryUpdateHookImpl", "XythosPostUpdateHook"),
        names(ConcreteClassLoader.loadConcreteClasses(PostInstallationHook.class)));
    // the managers route a key to them
    Installer.setUserSuppliedProperty("bbconfig.inst.country", "");
    // An empty country is rejected by the validator the manager routes the key to. The database
    // type, removed from the config, is supplied by its setter.
    assertFalse(Installer.validator().validate("bbconfig.inst.country"));
    assertEquals("oracle", Installer.setter().determineProperty("bbconfig.database.type"));
  }

  @Test
  public void referencesAreReplacedByTheirValues()
  {
    // The value holds $ and \, which must come through resolution as written.
    Installer.setUserSuppliedProperty("test.password", "pa$1\\word");
    Installer.setUserSuppliedProperty("test.copy", "@test.password@");
    // Two references in one value, one of them to bbconfig.basedir.
    Installer.setUserSuppliedProperty("test.path", "@bbconfig.basedir@/x/@test.password@");
    Installer.resolve();
    assertEquals("pa$1\\word", Installer.getProperty("test.copy"));
    assertEquals(_base + "/x/pa$1\\word", Installer.getProperty("test.path"));
  }

  @Test
  public void unsetDefaultsAreFilledFromThisMachine() throws Exception
  {
    // what stays unset: no guest password, the instance passwords come from the database password,
    // a host name without a dot has no domain, and the server type is read from an existing database
    Properties defaults = Installer.archiver().readProperties("bb-defaults.properties");
    // Collects every default key that startup left without a value.
    Set<String> unset = new TreeSet<String>();
    for (String key : defaults.stringPropertyNames())
    {
      if (null == Installer.getIfInstantiated(key))
        unset.add(key);
    }
    // The host name the tests expect: the local address looked up back to its canonical name.
    String fqdn = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getCanonicalHostName();
    Set<String> expected = new TreeSet<String>(Set.of("antargs.default.users.guest.password.md5",
        "antargs.default.vi.db.password", "antargs.default.vi.stats.db.password", "bbconfig.server.type"));
    // The domain is only derived from a dotted host name, so without a dot it stays unset too.
    if (!fqdn.contains("."))
      expected.add("bbconfig.appserver.domainname");
    assertEquals(expected, unset);

    assertEquals(fqdn, Installer.getProperty("bbconfig.appserver.fullhostname"));
    assertEquals(fqdn, Installer.getProperty("bbconfig.database.bbadmin.machine.fullhostname"));
    assertEquals(_base.toString(), Installer.getProperty("bbconfig.basedir"));
    assertEquals(_base + "/oracle/data", Installer.getProperty("bbconfig.database.bbadmin.db.oracle.indexdir"));
    assertEquals(_base + "/apps/collab-server/config/collab.keystore",
        Installer.getProperty("bbconfig.collabserver.keystore.filename"));
    assertEquals(System.getProperty("java.home"), Installer.getProperty("bbconfig.java.home"));
    assertEquals("oracle", Installer.getProperty("bbconfig.database.type"));
    // With no type configured and os.name left as it is, the defaults are Oracle with port 1521
    // and a pool of 1.
    assertEquals("1521", Installer.getProperty("bbconfig.database.bbadmin.machine.portnumber"));
    assertEquals("1", Installer.getProperty("bbconfig.jk_connector.pool_size"));
    assertEquals(_licence.toString(), Installer.getProperty("antargs.licensefile.path"));
    assertEquals(md5("adminpw"), Installer.getProperty("antargs.default.users.administrator.password.md5"));
    // The content-system passwords take the same values as the administrator password hashed above
    // and the system user password.
    assertEquals("adminpw", Installer.getProperty("bbconfig.cs.db.cms-user.pass"));
    assertEquals("syspw", Installer.getProperty("bbconfig.cs.db.systemuser.pass"));
    // the user's shared directory is kept, and the paths under it follow it
    assertEquals(_root + "/shared", Installer.getProperty("bbconfig.base.shared.dir"));
    assertEquals(_root + "/shared/storage/library", Installer.getProperty("bbconfig.cs.external.data.library"));
  }

  @Test
  public void javaHomeDefaultKeepsThePathAndDropsJre() throws Exception
  {
    Path jdk = Files.createDirectories(_root.resolve("Java/JDK-17"));
    // JAVA_HOME is set as a system property here, ending in /jre, and the setter must return the
    // directory above it. It is cleared afterwards so the java.home default seen by the other
    // tests is unaffected.
    System.setProperty("JAVA_HOME", jdk + "/jre");
    try
    {
      assertEquals(jdk.toString(), Installer.setter().determineProperty("bbconfig.java.home"));
    }
    finally
    {
      System.clearProperty("JAVA_HOME");
    }
  }

  @Test
  public void licenceIsLookedForInTheInstallation() throws Exception
  {
    String base = Installer.getProperty("bbconfig.basedir");
    try
    {
      // A base directory without config/license makes the licence setter return null; the old base
      // is put back for the other tests.
      Installer.setProperty("bbconfig.basedir", _root.resolve("elsewhere").toString());
      assertNull(Installer.setter().determineProperty("antargs.licensefile.path"));
    }
    finally
    {
      Installer.setProperty("bbconfig.basedir", base);
    }
  }

  @Test
  public void windowsDefaultsAreSqlServerAndAPoolOfMaxThreads() throws Exception
  {
    String os = System.getProperty("os.name");
    try
    {
      // With os.name reporting Windows, the type becomes mssql, the port 1433, and the pool
      // follows maxthreads, 150, where the earlier default gave 1.
      System.setProperty("os.name", "Windows Server 2003");
      Installer.setUserSuppliedProperty("bbconfig.appserver.maxthreads", "150");
      assertEquals("mssql", Installer.setter().determineProperty("bbconfig.database.type"));
      assertEquals("1433", Installer.setter().determineProperty("bbconfig.database.bbadmin.machine.portnumber"));
      assertEquals("150", Installer.setter().determineProperty("bbconfig.jk_connector.pool_size"));
    }
    finally
    {
      System.setProperty("os.name", os);
    }
  }
}
