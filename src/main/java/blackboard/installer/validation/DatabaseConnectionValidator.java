package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * Validator class for common database connection code.
 */
public class DatabaseConnectionValidator extends Validator
{
  // convenience properties to indicate this validator has something to hook into.
  private static final List<String> _properties =
  Arrays.asList(new String [] { "bbconfig.database.bbadmin.machine.instancename" });

  private static final List<String> _errorProps =
  Arrays.asList(new String [] {
      "bbconfig.cs.db.systemuser.pass",
      "bbconfig.database.bbadmin.db.password",
      "bbconfig.database.bbadmin.machine.fullhostname",
      "bbconfig.database.bbadmin.machine.instancename",
      "bbconfig.database.bbadmin.machine.fullhostname",
      "bbconfig.database.bbadmin.machine.portnumber",
      "bbconfig.database.bbadmin.machine.systemuserpassword",
      "bbconfig.database.type"
  });

  private DatabaseConnectionUtil _dbConnectionUtil=null;

  public List<String> properties()
  {
    return _properties;
  }

  /**
   * Default constructor
   */
  public DatabaseConnectionValidator()
  {
    _dbConnectionUtil = new DatabaseConnectionUtil(this, _errorProps);
  }

  /**
   * The per-setting check always passes; the connection checks run in validate().
   */
  public boolean validate(String setting)
  {
    return(true);
  }

  /**
   * Checks run in order: the machine system user first; then the content system user (licensed and
   * not Windows); then the database password (app server install); then the national character set
   * (not Windows). Each step runs only if the earlier ones passed. The util holds one connection,
   * so it is closed before each new check.
   */
  public boolean validate()
  {
    // clear old errors...
    clearErrors();

    boolean result = false;

    // check for the content system
    String csLicensed = Installer.getIfInstantiated("bbinstaller.contentsystem.licensed");

    if (null == csLicensed)
      csLicensed = "false";

    try
    {
      // Check at the machine level

      result = _dbConnectionUtil.doCheckDatabasePassword("bbconfig.database.bbadmin.machine.systemuserpassword");

      if (result)
      {
        // with a licensed content system, also check the content system user password

        if (csLicensed.equals("true"))
        {
          // this check is only done on systems other than Windows

          if (!Properties.osIsWindows())
          {
            if (!_dbConnectionUtil.closeDatabaseConnection())
            {
              result = false;
            }
            else
            {
              result = _dbConnectionUtil.doCheckDatabasePassword("bbconfig.cs.db.systemuser.pass");
            }
          }
        }

        if (result)
        {
          // for an app server install, also check the database password
          String installType = Installer.getIfInstantiated("bbinstaller.installation.type");
          if ((null != installType) && installType.equals("installer.installoption.appserver"))
          {

            if (!_dbConnectionUtil.closeDatabaseConnection())
            {
              result = false;
            }
            else
            {
              // now check at the database level
              result = _dbConnectionUtil.doCheckDatabasePassword("bbconfig.database.bbadmin.db.password");
            }
          }

          if (result)
          {
            if (!Properties.osIsWindows())
            {
              // The query runs on whichever connection the last check left open.
              result = _dbConnectionUtil.verifyOracleNationalCharacterSet();
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any exception here, including one from the character set query, is reported as a failure
      // to connect.
      _dbConnectionUtil.setErrors(Strings.getString("installer.cannot.connect.to.database"));
      Installer.logger().error(e);
      result = false;
    }
    finally
    {
      // The connection is always closed, and a close failure fails the whole validation.
      if (!_dbConnectionUtil.closeDatabaseConnection())
      {
        result = false;
      }
    }

    return(result);
  }

  /**
   * Clears all the errors for the properties supported by this validator
   */
  private void clearErrors()
  {
    for (String property : _errorProps)
    {
      ValidatorManager.manager().clearError(property);
    }
  }
}
