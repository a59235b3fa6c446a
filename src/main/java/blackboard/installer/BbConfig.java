package blackboard.installer;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Holds the installer's property key names and their display labels. Keys starting "bbconfig." are
 * configuration values, "antargs." are installer arguments, "bbinstaller." are installation policy
 * flags, and the "cms." and "xythos." keys are older names that ImportCSProperties maps to the
 * "bbconfig.cs." keys.
 */
public class BbConfig
{
  /** Email address of the system administrator */
  public static final String ADMIN_EMAIL = "bbconfig.admin.email";

  /** Name of the system administrator */
  public static final String ADMIN_NAME = "bbconfig.admin.name";

  /** Application Server domain name */
  public static final String APPSERVER_DOMAINNAME = "bbconfig.appserver.domainname";

  /** Application Server Full Host Name (machine name + '.' + domain name) */
  public static final String APPSERVER_FULLHOSTNAME = "bbconfig.appserver.fullhostname";

  /** Application Server machine name */
  public static final String APPSERVER_MACHINENAME = "bbconfig.appserver.machinename";

  /** Max Number of App Server threads */
  public static final String APPSERVER_MAXTHREADS = "bbconfig.appserver.maxthreads";

  /** Min Number of App Server threads */
  public static final String APPSERVER_MINTHREADS = "bbconfig.appserver.minthreads";

  /** Application Server port number */
  public static final String APPSERVER_PORTNUMBER = "bbconfig.appserver.portnumber";

  /** The directory in which Blackboard (tomcat,webapps,log4j.properties,etc) is, or will be, found. */
  public static final String BASEDIR = "bbconfig.basedir";

  /** The shared base directory. */
  public static final String BASE_SHARED_DIR = "bbconfig.base.shared.dir";

  /** Collaboration Server Microsoft Windows Service startup type */
  public static final String COLLABSERVER_SERVICE_STARTTYPE_WIN = "bbconfig.collabserver.service.starttype.win";

  /** TCP write threads for the collaboration server to use. */
  public static final String COLLABSERVER_TCP_WRITETHREADS = "bbconfig.collabserver.tcp.writethreads";

  /** Virtual Chat worker threads for the collaboration server to use. */
  public static final String COLLABSERVER_VCHAT_WORKERTHREADS = "bbconfig.collabserver.vchat.workerthreads";

  /** Lightweight Chat worker threads for the collaboration server to use. */
  public static final String COLLABSERVER_LWCHAT_WORKERTHREADS = "bbconfig.collabserver.lwchat.workerthreads";

  /** The default Collaboration Server Host Name (machine name + '.' + domain name) */
  public static final String COLLABSERVER_FULLHOSTNAME_DEFAULT = "bbconfig.collabserver.fullhostname.default";

  /** HTTP write threads for the collaboration server to use. */
  public static final String COLLABSERVER_HTTP_WRITETHREADS = "bbconfig.collabserver.http.writethreads";

  /** Keystore filename */
  public static final String COLLABSERVER_KEYSTORE_FILENAME = "bbconfig.collabserver.keystore.filename";

  /** Keystore password */
  public static final String COLLABSERVER_KEYSTORE_PASSWORD = "bbconfig.collabserver.keystore.password";

  /** The default collab server HTTP port number. */
  public static final String COLLABSERVER_PORTNUMBER_HTTP_DEFAULT = "bbconfig.collabserver.portnumber.http.default";

  /** The default collab server TCP port number. */
  public static final String COLLABSERVER_PORTNUMBER_TCP_DEFAULT = "bbconfig.collabserver.portnumber.tcp.default";

  /** Are we opting to run the collab server on localhost? */
  public static final String COLLABSERVER_RUN_ON_LOCALHOST = "bbconfig.collabserver.run.on.localhost";

  /** Courses directory */
  public static final String CS_EXTERNAL_DATA_COURSES = "bbconfig.cs.external.data.courses";

  /** Institution directory */
  public static final String CS_EXTERNAL_DATA_INST = "bbconfig.cs.external.data.inst";

  /** Public/Shared/User library directories */
  public static final String CS_EXTERNAL_DATA_LIBRARY = "bbconfig.cs.external.data.library";

  /** Organization directory */
  public static final String CS_EXTERNAL_DATA_ORGS = "bbconfig.cs.external.data.orgs";

  /** User directory */
  public static final String CS_EXTERNAL_DATA_USERS = "bbconfig.cs.external.data.users";

  /** CS Database CMS User Password */
  public static final String CS_DB_CMS_USER_PASS = "bbconfig.cs.db.cms-user.pass";

  /** CS Database SA User */
  public static final String CS_DB_SA_USER = "bbconfig.cs.db.sa.user";

  /** CS Database SystemUser password */
  public static final String CS_DB_SYSTEMUSER_PASS = "bbconfig.cs.db.systemuser.pass";

  /** Content System Virtual Server Name */
  public static final String CS_VIRTUAL_SERVER_NAME = "bbconfig.cs.virtual.server.name";

  /** DB Data File Directory (Windows syntax) */
  public static final String DATABASE_BBADMIN_DB_DATADIR_WIN = "bbconfig.database.bbadmin.db.datadir.win";
  
  /** DB Data File Directory */
  public static final String DATABASE_BBADMIN_DB_DATADIR = "bbconfig.database.bbadmin.db.datadir";

  /** DB Log File Directory (MSSQL on Windows only) */
  public static final String DATABASE_BBADMIN_DB_MSSQL_LOGDIR_WIN = "bbconfig.database.bbadmin.db.mssql.logdir.win";

  /** Index Data File Directory (Oracle only) */
  public static final String DATABASE_BBADMIN_DB_ORACLE_INDEXDIR = "bbconfig.database.bbadmin.db.oracle.indexdir";

  /** Blackboard database name. */
  public static final String DATABASE_BBADMIN_DB_NAME = "bbconfig.database.bbadmin.db.name";

  /** DB user's password */
  public static final String DATABASE_BBADMIN_DB_PASSWORD = "bbconfig.database.bbadmin.db.password";

  /** bbadmin.machine.instancename -- Microsoft only */
  public static final String DATABASE_BBADMIN_MACHINE_INSTANCENAME = "bbconfig.database.bbadmin.machine.instancename";

  /** bbadmin.machine.fullhostname */
  public static final String DATABASE_BBADMIN_MACHINE_FULLHOSTNAME = "bbconfig.database.bbadmin.machine.fullhostname";

  /** bbadmin.machine.machinename */
  public static final String DATABASE_BBADMIN_MACHINE_MACHINENAME = "bbconfig.database.bbadmin.machine.machinename";

  /** bbadmin.machine.portnumber */
  public static final String DATABASE_BBADMIN_MACHINE_PORTNUMBER = "bbconfig.database.bbadmin.machine.portnumber";

  /** bbadmin.machine.systemuserpassword */
  public static final String DATABASE_BBADMIN_MACHINE_SYSTEMUSERPASSWORD = "bbconfig.database.bbadmin.machine.systemuserpassword";

  /** Full path to the JDK */
  public static final String JAVA_HOME = "bbconfig.java.home";
  
  /** Full path to the JDK (Windows syntax) */
  public static final String JAVA_HOME_WIN = "bbconfig.java.home.win";

  /** JK connector pool size. */
  public static final String JK_CONNECTOR_POOL_SIZE = "bbconfig.jk_connector.pool_size";

  /** Institution City */
  public static final String INST_CITY = "bbconfig.inst.city";

  /** Institution Country */
  public static final String INST_COUNTRY = "bbconfig.inst.country";

  /** Institution Name */
  public static final String INST_NAME = "bbconfig.inst.name";

  /** Institution State */
  public static final String INST_STATE = "bbconfig.inst.state";

  /** Institution Type */
  public static final String INST_TYPE = "bbconfig.inst.type";

  /** Institution ZIP */
  public static final String INST_ZIP = "bbconfig.inst.zip";

  /** blackboard.dir directory name in Windows syntax */
  public static final String BASEDIR_WIN = "bbconfig.basedir.win";

  /** base.shared.dir directory name in Windows syntax */
  public static final String BASE_SHARED_DIR_WIN = "bbconfig.base.shared.dir.win";

  /** The path to the license file. */
  public static final String LICENSEFILE_PATH = "antargs.licensefile.path";

  /** Max stack size for tomcat process. */
  public static final String MAX_STACKSIZE_TOMCAT = "bbconfig.max.stacksize.tomcat";

  /** SMTP Server Host Name */
  public static final String SMTPSERVER_HOSTNAME = "bbconfig.smtpserver.hostname";

  /** Web Server port number for modperl */
  public static final String UNIX_MODPERLPORT = "bbconfig.unix.modperlport";

  /** Web Server character set */
  public static final String WEBSERVER_CHARSET = "bbconfig.webserver.charset";

  /** Web Server full host name (machine name + '.' + domain name) */
  public static final String WEBSERVER_FULLHOSTNAME = "bbconfig.webserver.fullhostname";

  /** Web Server port number */
  public static final String WEBSERVER_PORTNUMBER = "bbconfig.webserver.portnumber";

  /** Database Type */
  public static final String DATABASE_TYPE = "bbconfig.database.type";

  /** Operating system file separator */
  public static final String OS_FILE_SEPARATOR = "bbconfig.os.file.separator";

  /** Operating system path separator */
  public static final String OS_PATH_SEPARATOR = "bbconfig.os.path.separator";

  /** Server Type */
  public static final String SERVER_TYPE = "bbconfig.server.type";

  /** Library version */
  public static final String LIBRARY_VERSION = "bbconfig.library.version";

  /** Product version */
  public static final String VERSION_NUMBER = "bbconfig.version.number";

  /** administrator's password. Optional input user property. Hashed to MD5 */
  public static final String USERS_ADMINISTRATOR_PASSWORD = "antargs.default.users.administrator.password";

  /** administrator's password hash. */
  public static final String USERS_ADMINISTRATOR_PASSWORD_MD5 = "antargs.default.users.administrator.password.md5";

  /** guest's password. Optional input user property. Hashed to MD5 */
  public static final String USERS_GUEST_PASSWORD = "antargs.default.users.guest.password";

  /** guest's password hash. */
  public static final String USERS_GUEST_PASSWORD_MD5 = "antargs.default.users.guest.password.md5";

  /** integration's password. Optional input user property. Hashed to MD5 */
  public static final String USERS_INTEGRATION_PASSWORD = "antargs.default.users.integration.password";

  /** integration's password hash. */
  public static final String USERS_INTEGRATION_PASSWORD_MD5 = "antargs.default.users.integration.password.md5";

  /** rootadmin's password. Optional input user property. Hashed to MD5 */
  public static final String USERS_ROOTADMIN_PASSWORD = "antargs.default.users.rootadmin.password";

  /** rootadmin's password hash. */
  public static final String USERS_ROOTADMIN_PASSWORD_MD5 = "antargs.default.users.rootadmin.password.md5";

  /////////////////////////////////////////////////////
  /////////////////////////////////////////////////////
  // Analysis Report Properties
  /////////////////////////////////////////////////////
  /** Password for the VI report user. Optional input user property */
  public static final String VI_REPORT_USER_PASSWORD = "antargs.default.vi.report.user.password";

  /** The password for vi report. Optional input user property */
  public static final String VI_DB_PASSWORD = "antargs.default.vi.db.password";

  /** Password for the VI-Stats database. Optional input user property */
  public static final String VI_STATS_DB_PASSWORD = "antargs.default.vi.stats.db.password";

  /** Default password for the VI database user. */
  public static final String DEFAULT_VI_DB_PASSWORD = "antargs.default.vi.db.password";

  /** Default password for the Stats database user. */
  public static final String DEFAULT_VI_STATS_DB_PASSWORD = "antargs.default.vi.stats.db.password";

  /////////////////////////////////////////////////////
  /////////////////////////////////////////////////////
  // Installation policy properties
  /////////////////////////////////////////////////////
  /** Institution Types. */
  public static Vector<String> _instTypes = new Vector<String>(Arrays.asList("K-12", "Higher Education",
      "Continuing Education", "Corporate", "Professional Association", "Hobby"));

  /** Basedir contains the Content System */
  public static final String INSTALLER_BASEDIR_CONTAINS_CS = "bbinstaller.basedir.contains.cs";
  
  /** Basedir contains the Application Server */
  public static final String INSTALLER_BASEDIR_CONTAINS_APP = "bbinstaller.basedir.contains.app";
  
  /** Content System is licensed */
  public static final String INSTALLER_CONTENTSYSTEM_LICENSED = "bbinstaller.contentsystem.licensed";
  
  /** Is the database remote? */
  public static final String INSTALLER_DATABASE_IS_REMOTE = "bbinstaller.database.is.remote";
  
  /** What is the customer-specified type of installation? */
  public static final String INSTALLER_INSTALLATION_TYPE = "bbinstaller.installation.type";

  /////////////////////////////////////////////////////
  /////////////////////////////////////////////////////
  //
  // Old cms.* and xythos.* properties.
  //
  /////////////////////////////////////////////////////
  //

  /** CS Database CMS User Password */
  public static final String OLD_CS_DB_CMS_USER_PASS = "cms.db.cms-user.pass";
  
  /** CS Database SA User */
  public static final String OLD_CS_DB_SA_USER = "cms.db.sa.user";
  
  /** CS Database SystemUser password */
  public static final String OLD_CS_DB_SYSTEMUSER_PASS = "cms.db.systemuser.pass";
  
  /** Courses directory */
  public static final String OLD_CS_EXTERNAL_DATA_COURSES = "xythos.external.data.courses";
  
  /** Institution directory */
  public static final String OLD_CS_EXTERNAL_DATA_INST = "xythos.external.data.inst";
  
  /** Public/Shared/User library directories */
  public static final String OLD_CS_EXTERNAL_DATA_LIBRARY = "xythos.external.data.library";
  
  /** Organization directory */
  public static final String OLD_CS_EXTERNAL_DATA_ORGS = "xythos.external.data.orgs";
  
  /** User directory */
  public static final String OLD_CS_EXTERNAL_DATA_USERS = "xythos.external.data.users";
  
  /** Content System Virtual Server Name */
  public static final String OLD_CS_VIRTUAL_SERVER_NAME = "xythos.virtual.server.name";

  /**
   * isPasswordProperty checks keys against this list, and ImportCSProperties uses that check to
   * mask values before logging. Only the plain password keys are listed, so the "*.md5" hash keys
   * are not treated as passwords. VI_DB_PASSWORD and DEFAULT_VI_DB_PASSWORD hold the same key
   * string, as do the two VI stats keys. Each of those keys therefore appears twice, which makes
   * no difference to contains().
   */
  private static Vector<String> _passwordProperties = new Vector<String>(Arrays.asList(

      CS_DB_CMS_USER_PASS,
      CS_DB_SYSTEMUSER_PASS,

      COLLABSERVER_KEYSTORE_PASSWORD,

      DATABASE_BBADMIN_DB_PASSWORD,
      DATABASE_BBADMIN_MACHINE_SYSTEMUSERPASSWORD,

      DEFAULT_VI_DB_PASSWORD,
      DEFAULT_VI_STATS_DB_PASSWORD,

      USERS_ADMINISTRATOR_PASSWORD,
      USERS_GUEST_PASSWORD,
      USERS_INTEGRATION_PASSWORD,
      USERS_ROOTADMIN_PASSWORD,

      VI_DB_PASSWORD,
      VI_REPORT_USER_PASSWORD,
      VI_STATS_DB_PASSWORD

  ));

  /**
   * getBbProperties hands out this same Vector, not a copy. Any change a caller makes is seen by
   * every later caller.
   */
  private static Vector<String> _bbProperties = new Vector<String>(Arrays.asList(

      COLLABSERVER_HTTP_WRITETHREADS,
      COLLABSERVER_LWCHAT_WORKERTHREADS,
      COLLABSERVER_TCP_WRITETHREADS,
      COLLABSERVER_VCHAT_WORKERTHREADS,
      
      LIBRARY_VERSION,
      MAX_STACKSIZE_TOMCAT,
      VERSION_NUMBER,
      WEBSERVER_CHARSET

  ));

  /**
   * Stays null until the first getLabel call, which has initialize build it. The null check in
   * initialize relies on this.
   */
  private static Properties _labels = null;

  /**
   * Builds the property-to-label table once. Only the keys added here get a label. Others, such as
   * APPSERVER_FULLHOSTNAME, WEBSERVER_FULLHOSTNAME, JAVA_HOME_WIN or the MD5 keys, fall back to
   * the raw key in getLabel, and getLabel logs an error for them.
   */
  private static void initialize()
  {
    // Later calls return here, so the resource lookups below run only once.
    if (null != _labels) return;

    _labels = new Properties();

    // Each resource key is "installer.property.label." plus the property name without its prefix.
    // For example, "bbconfig.admin.email" is looked up as "installer.property.label.admin.email".
    _labels.put(BbConfig.ADMIN_EMAIL, Strings.getString("installer.property.label.admin.email"));
    _labels.put(BbConfig.ADMIN_NAME, Strings.getString("installer.property.label.admin.name"));
    _labels.put(BbConfig.APPSERVER_DOMAINNAME, Strings.getString("installer.property.label.appserver.domainname"));
    _labels.put(BbConfig.APPSERVER_MACHINENAME, Strings.getString("installer.property.label.appserver.machinename"));
    _labels.put(BbConfig.APPSERVER_PORTNUMBER, Strings.getString("installer.property.label.appserver.portnumber"));
    _labels.put(BbConfig.BASEDIR, Strings.getString("installer.property.label.basedir"));
    _labels.put(BbConfig.BASE_SHARED_DIR, Strings.getString("installer.property.label.base.shared.dir"));
    // The resource key spells "cms-user" as "cms.user", so it does not follow the prefix-stripping
    // pattern exactly.
    _labels.put(BbConfig.CS_DB_CMS_USER_PASS, Strings.getString("installer.property.label.cs.db.cms.user.pass"));
    _labels.put(BbConfig.CS_DB_SYSTEMUSER_PASS, Strings.getString("installer.property.label.cs.db.systemuser.pass"));
    _labels.put(BbConfig.CS_EXTERNAL_DATA_COURSES,
        Strings.getString("installer.property.label.cs.external.data.courses"));
    _labels.put(BbConfig.CS_EXTERNAL_DATA_INST, Strings.getString("installer.property.label.cs.external.data.inst"));
    _labels.put(BbConfig.CS_EXTERNAL_DATA_LIBRARY,
        Strings.getString("installer.property.label.cs.external.data.library"));
    _labels.put(BbConfig.CS_EXTERNAL_DATA_ORGS, Strings.getString("installer.property.label.cs.external.data.orgs"));
    _labels.put(BbConfig.CS_EXTERNAL_DATA_USERS, Strings.getString("installer.property.label.cs.external.data.users"));
    _labels.put(BbConfig.COLLABSERVER_FULLHOSTNAME_DEFAULT,
        Strings.getString("installer.property.label.collabserver.fullhostname.default"));
    _labels.put(BbConfig.COLLABSERVER_PORTNUMBER_HTTP_DEFAULT,
        Strings.getString("installer.property.label.collabserver.portnumber.http.default"));
    _labels.put(BbConfig.COLLABSERVER_PORTNUMBER_TCP_DEFAULT,
        Strings.getString("installer.property.label.collabserver.portnumber.tcp.default"));
    _labels.put(BbConfig.DATABASE_BBADMIN_DB_DATADIR,
        Strings.getString("installer.property.label.database.bbadmin.db.datadir"));
    _labels.put(BbConfig.DATABASE_BBADMIN_DB_MSSQL_LOGDIR_WIN,
        Strings.getString("installer.property.label.database.bbadmin.db.mssql.logdir.win"));
    _labels.put(BbConfig.DATABASE_BBADMIN_DB_ORACLE_INDEXDIR,
        Strings.getString("installer.property.label.database.bbadmin.db.oracle.indexdir"));
    _labels.put(BbConfig.DATABASE_BBADMIN_DB_PASSWORD,
        Strings.getString("installer.property.label.database.bbadmin.db.password"));
    _labels.put(BbConfig.DATABASE_BBADMIN_MACHINE_FULLHOSTNAME,
        Strings.getString("installer.property.label.database.bbadmin.machine.fullhostname"));
    _labels.put(BbConfig.DATABASE_BBADMIN_MACHINE_INSTANCENAME,
        Strings.getString("installer.property.label.database.bbadmin.machine.instancename"));
    _labels.put(BbConfig.DATABASE_BBADMIN_MACHINE_PORTNUMBER,
        Strings.getString("installer.property.label.database.bbadmin.machine.portnumber"));
    _labels.put(BbConfig.DATABASE_BBADMIN_MACHINE_SYSTEMUSERPASSWORD,
        Strings.getString("installer.property.label.database.bbadmin.machine.systemuserpassword"));
    _labels.put(BbConfig.INST_CITY, Strings.getString("installer.property.label.inst.city"));
    _labels.put(BbConfig.INST_COUNTRY, Strings.getString("installer.property.label.inst.country"));
    _labels.put(BbConfig.INST_NAME, Strings.getString("installer.property.label.inst.name"));
    _labels.put(BbConfig.INST_STATE, Strings.getString("installer.property.label.inst.state"));
    _labels.put(BbConfig.INST_TYPE, Strings.getString("installer.property.label.inst.type"));
    _labels.put(BbConfig.INST_ZIP, Strings.getString("installer.property.label.inst.zip"));
    _labels.put(BbConfig.JAVA_HOME, Strings.getString("installer.property.label.java.home"));
    // This property uses the "antargs." prefix, and that prefix is also dropped:
    // "antargs.licensefile.path" becomes "installer.property.label.licensefile.path".
    _labels.put(BbConfig.LICENSEFILE_PATH, Strings.getString("installer.property.label.licensefile.path"));
    _labels.put(BbConfig.SERVER_TYPE, Strings.getString("installer.property.label.server.type"));
    _labels.put(BbConfig.SMTPSERVER_HOSTNAME, Strings.getString("installer.property.label.smtpserver.hostname"));
    _labels.put(BbConfig.UNIX_MODPERLPORT, Strings.getString("installer.property.label.unix.modperlport"));
    // The user password keys drop "antargs.default.". For example,
    // "antargs.default.users.administrator.password" becomes
    // "installer.property.label.users.administrator.password".
    _labels.put(BbConfig.USERS_ADMINISTRATOR_PASSWORD,
        Strings.getString("installer.property.label.users.administrator.password"));
    _labels.put(BbConfig.USERS_GUEST_PASSWORD, Strings.getString("installer.property.label.users.guest.password"));
    _labels.put(BbConfig.USERS_INTEGRATION_PASSWORD,
        Strings.getString("installer.property.label.users.integration.password"));
    _labels.put(BbConfig.USERS_ROOTADMIN_PASSWORD,
        Strings.getString("installer.property.label.users.rootadmin.password"));
    _labels.put(BbConfig.VI_DB_PASSWORD, Strings.getString("installer.property.label.vi.db.password"));
    _labels.put(BbConfig.VI_REPORT_USER_PASSWORD,
        Strings.getString("installer.property.label.vi.report.user.password"));
    _labels.put(BbConfig.VI_STATS_DB_PASSWORD, Strings.getString("installer.property.label.vi.stats.db.password"));
    _labels.put(BbConfig.WEBSERVER_PORTNUMBER, Strings.getString("installer.property.label.webserver.portnumber"));

  }

  /** getLabel returns a localized user-friendly label for <b>property</b>. */
  public static String getLabel(String property)
  {
    // Builds the label table on first use, so no separate setup call is needed.
    BbConfig.initialize();
    String label = (String) BbConfig._labels.get(property);
    // An unknown property is not fatal. It is logged as an error, and the key itself is returned
    // as the label, so callers always get text back for a listed or unlisted key.
    if (null == label)
    {
      Installer.logger().error(Strings.formatString("installer.unknown.property", property));
      label = property;
    }
    return label;
  }

  /** isPasswordProperty returns true if <b>property</b> is a password property. */
  public static boolean isPasswordProperty(String property)
  {
    // The match is exact and case-sensitive on the full key string, including its "bbconfig." or
    // "antargs." prefix.
    return BbConfig._passwordProperties.contains(property);
  }

  public static List<String> getBbProperties()
  {
    // Returned as the List interface, but it is the shared static Vector itself.
    return BbConfig._bbProperties;
  }

} // class: BbConfig
