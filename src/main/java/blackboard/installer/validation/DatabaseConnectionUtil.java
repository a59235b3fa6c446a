package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

import com.inet.tds.TdsDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OracleDriver;

/**
 * Utility class for testing database connections.
 * Use as a plug-in component
 */
public class DatabaseConnectionUtil
{
  private static final String MSSQL = "mssql";
  private static final String REQUIRED_MSSQL_VERSION = "9.00.3042";
  private static final String REQUIRED_ORACLE_VERSION = "9.0";
  private static final String REQUIRED_ORACLE_NCHARSET = "AL16UTF16";
  private static final String MSSQL_ADMIN_USER = "sa";
  private static final String MSSQL_DATABASE_NAME = "master";
  private static final String ORACLE_SYS_USER = "sys";
  private static final String ORACLE_SYSTEM_USER = "system";

  /**
   * Holds one connection and statement at a time. Each doCheckDatabasePassword overwrites both, so
   * callers close between checks.
   */
  private Connection    _connection = null;
  private Statement     _statement  = null;

  private Validator _validator = null;
  private List<String>  _errorProps = null;

  /**
   * Constructor of the DatabaseConnectionUtil object
   *
   * @param validator the object that will use this DatabaseConnectionUtil class
   * @param errorProps properties to use to set errors on the validator object
   */
  public DatabaseConnectionUtil(Validator validator, List<String> errorProps)
  {
    _validator = validator;
    _errorProps = errorProps;
  }

  /**
   * Checks if the database password <i>parameter</i> and host connection details
   *
   * @param property The password property to be verified against
   * @returns true if the password connects to the host, false otherwise
   */
  public boolean checkDatabasePassword(String property)
  {
    // The connection is always closed afterwards, and a close failure turns a passing check into
    // false.
    boolean result = doCheckDatabasePassword(property);

    if (!closeDatabaseConnection())
    {
      return false;
    }

    return result;
  }

  /**
   * Checks if the database password <i>parameter</i> and host connection details
   * use  1 - getConnection() to open the database connection
   *      2 - closeConnection() to close the database connection
   *
   * @param passwordProperty The password property to be verified against
   * @returns true if the password connects to the host, false otherwise
   */
  public boolean doCheckDatabasePassword(String passwordProperty)
  {
    boolean result = false;

    try
    {
      _connection = getConnection(passwordProperty);
      if (null != _connection)
      {
        // The statement stays open after the check so later queries, such as the character set
        // check, can reuse it.
        _statement = _connection.createStatement();
        String type = Installer.getIfInstantiated("bbconfig.database.type");
        // Any type other than "mssql" in any case is verified as Oracle, as getConnection connects.
        if (MSSQL.equalsIgnoreCase(type))
        {
          result = verifyMSSQLVersion();
        }
        else
        {
          result = verifyOracleVersion();
        }
      }
      else
      {
        setErrors(Strings.getString("installer.cannot.connect.to.database"));
      }
    }
    catch (SQLException e)
    {
      setErrors(Strings.getString("installer.cannot.connect.to.database"));
    }

    return(result);
  }

  /**
   * Closes the database connection
   *
   * @returns true if the connection closes properly, false otherwise
   */
  public boolean closeDatabaseConnection()
  {

    try
    {
      // The fields stay set after closing. A second call closes the same objects again, which JDBC
      // treats as a no-op.
      if (null != _statement)
      {
        _statement.close();
      }

      if (null != _connection)
      {
        _connection.close();
      }
    }
    catch (SQLException e)
    {
      Installer.logger().error(e);
      setErrors(Strings.getString("installer.error.closing.connection"));
      return(false);
    }
    return(true);
  }

  /**
   * Verifies the MS SQL version of the host
   *
   * @return true if the version is compatable, false otherwise
   * @throws SQLException
   */
  public boolean verifyMSSQLVersion()
    throws SQLException
  {
    boolean result = false;
    String sql = "SELECT @@version";
    ResultSet results = _statement.executeQuery(sql);
    if ((null != results) && results.next())
    {
      String versionText = results.getString(1);
      StringTokenizer tokens = new StringTokenizer(versionText);
      while (tokens.hasMoreTokens())
      {
        String field = tokens.nextToken();
        // A token qualifies only if it is all digits and dots with at least two dots. "9.00.3042"
        // qualifies; "2005" and "(X64)" do not.
        int count = 0;
        for (int i = 0; i < field.length(); i++)
        {
          if ('.' == field.charAt(i))
          {
            count++;
          }
          else if ((field.charAt(i) < '0') || (field.charAt(i) > '9'))
          {
            count = 0;
            break;
          }
        }
        if (count >= 2)
        {
          if (0 <= VersionValidator.compareVersions(field, REQUIRED_MSSQL_VERSION))
          {
            result = true;
            break;
          }
          else
          {
            // Scanning continues, so a later qualifying token that meets the minimum can still
            // make the result true.
            setErrors(Strings.formatString("installer.mssql.version.insufficient", REQUIRED_MSSQL_VERSION));
          }
        }
      }
    }
    results.close();
    return result;
  }

  /**
   * Verifies the Oracle version of the host
   *
   * @return true if the version is compatable, false otherwise
   * @throws SQLException
   */
  public boolean verifyOracleVersion()
    throws SQLException
  {
    boolean result = false;
    String sql = "SELECT * FROM v$version";
    ResultSet results = _statement.executeQuery(sql);
    while ((null != results) && results.next())
    {
      String banner = results.getString("BANNER");
      // Only banners whose first word is CORE are used, and the next word is the version. "CORE
      // 10.2.0.1.0 Production" gives 10.2.0.1.0, which is compared against 9.0.
      if ((null != banner) && (-1 != banner.indexOf("CORE")))
      {
        StringTokenizer tokens = new StringTokenizer(banner);
        if (!tokens.nextToken().equals("CORE"))
        {
          continue;
        }
        String ver = tokens.nextToken();
        if (0 <= VersionValidator.compareVersions(ver, REQUIRED_ORACLE_VERSION))
        {
          result = true;
          break;
        }
        else
        {
          setErrors(Strings.formatString("installer.oracle.version.insufficient", REQUIRED_ORACLE_VERSION));
        }
      }
    }
    results.close();
    return result;
  }

  public boolean verifyOracleNationalCharacterSet()
    throws SQLException
  {
    boolean result = false;
    String sql = "select value from nls_database_parameters where parameter='NLS_NCHAR_CHARACTERSET'";
    ResultSet results = _statement.executeQuery(sql);

    // No row leaves the result false without any error being set. The value is compared ignoring
    // case.
    if ((null != results) && results.next())
    {
      String charset = results.getString("value");
      if ( charset.equalsIgnoreCase(REQUIRED_ORACLE_NCHARSET))
      {
        result=true;
      }
      else
      {
        setErrors(Strings.formatString("installer.oracle.ncharset.invalid", REQUIRED_ORACLE_NCHARSET, charset));
      }
    }
    results.close();
    return result;
  }

  /**
   * Sets the error for the validator object
   *
   * @param error the error to set
   */
  public void setErrors(String error)
  {
    // The same message is set on every property in the list.
    for (String property : _errorProps)
    {
      _validator.setError(property, error);
    }
  }

  /**
   * Gets a connection to the host
   *
   * @param passwordProperty The password property to be verified against
   * @return a SQL connection to the specified database
   */
  protected Connection getConnection(String passwordProperty)
    throws SQLException
  {
    String instance = Installer.getIfInstantiated("bbconfig.database.bbadmin.machine.instancename");
    String host     = Installer.getIfInstantiated("bbconfig.database.bbadmin.machine.fullhostname");
    String tmpPort  = Installer.getIfInstantiated("bbconfig.database.bbadmin.machine.portnumber");
    String type     = Installer.getIfInstantiated("bbconfig.database.type");

    // check all the properties first...

    if ((null == instance) ||
        (null == host) ||
        (null == tmpPort) ||
        (null == type))
    {
      setErrors(Strings.getString("installer.missing.database.parameters"));
      return(null);
    }

    int port = 0;

    try
    {
      port = Integer.parseInt(tmpPort);
    }
    catch (NumberFormatException e)
    {
      setErrors(Strings.formatString("installer.port.not.a.number",tmpPort));
      return(null);
    }

    String password = Installer.getIfInstantiated(passwordProperty);

    if ((null == password) || "".equals(password))
    {
      // If no password, then there is no connection
      setErrors(Strings.formatString("installer.no.password.specified", passwordProperty));
      return(null);
    }

    // MSSQL connects to master as sa. Oracle connects to the instance, as sys for
    // systemuserpassword and as system for cs.db.systemuser.pass.
    String name     = MSSQL_DATABASE_NAME;
    String username = MSSQL_ADMIN_USER;

    type = type.toLowerCase();

    if (!type.equals(MSSQL))
    {
      name     = instance;
      if (passwordProperty.equals("bbconfig.database.bbadmin.machine.systemuserpassword"))
      {
        username = ORACLE_SYS_USER;
      }
      if (passwordProperty.equals("bbconfig.cs.db.systemuser.pass"))
      {
        username = ORACLE_SYSTEM_USER;
      }
    }

    // For the database password, the database name is used as both the database and the user name,
    // for either type.
    if (passwordProperty.equals("bbconfig.database.bbadmin.db.password"))
    {
      name = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.name");
      username = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.name");
      if (null == username)
      {
        // If no database name, then there is no user to connect as
        setErrors(Strings.getString("installer.missing.database.parameters"));
        return(null);
      }
    }

    return(getConnection(type, name, host, port, instance, username, password));
  }

  /**
   * Gets a connection to the host
   *
   * @param type host type
   * @param name the name of the database to connect to
   * @param host the hostname to connect to
   * @param port the port to connect to
   * @param instance the instance to connect to (Blank is allowed for MSSQL)
   * @param username the system user
   * @param password The password property to be verified against
   * @return a SQL connection to the specified database
   */
  private java.sql.Connection getConnection(String type, String name, String host, int port, String instance, String username, String password)
    throws SQLException
  {
    if (type.equals(MSSQL))
    {
      TdsDataSource dataSource = new TdsDataSource();
      dataSource.setDatabaseName(name);
      dataSource.setServerName(host);
      dataSource.setPortNumber(port);

      // An empty instance name leaves the instance unset on the data source.
      if (instance.length() > 0)
      {
        dataSource.setInstanceName(instance);
      }

      dataSource.setUser(username);
      // A password of exactly two double-quote characters is treated as no password.
      if ((0 < password.length()) && !password.equals("\"\""))
      {
        dataSource.setPassword(password);
      }
      dataSource.setSecureLevel("0");
      return(dataSource.getConnection());
    }

     // For example, host db1, port 1521 and instance ORCL give "jdbc:oracle:thin:@db1:1521:ORCL".
     String url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + instance;

     Properties info = new Properties();

     info.put("user", username);
     info.put("password", password);

     // Only the sys user gets the sysdba logon.
     if (username.equals(ORACLE_SYS_USER))
     {
      // the sys user has to log on as sysdba
      info.put("internal_logon", "sysdba");
     }

     DriverManager.registerDriver(new OracleDriver());

     return(DriverManager.getConnection(url, info));
  }
}
