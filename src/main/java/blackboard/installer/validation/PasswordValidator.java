/*
 * Validates the password settings listed in _properties. It rejects empty or placeholder values,
 * caps most passwords at MAXIMUM_PASSWORD_LENGTH characters, and stores an MD5 hash of each
 * accepted password in a matching .md5 property. Content system passwords are skipped when that
 * component is not licensed, and the content system system-user password is skipped on Windows.
 * The two system-user passwords are also checked against the database through
 * DatabaseConnectionUtil. The bbadmin database password fills in the VI and stats database
 * passwords and their hashes, keeping any values already set.
 */
package blackboard.installer.validation;

import blackboard.installer.BbConfig;
import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.util.Arrays;
import java.util.List;

public class PasswordValidator extends Validator
{
  public static final int MAXIMUM_PASSWORD_LENGTH = 20;
  
  private static final List<String> _properties = Arrays.asList(
      "bbconfig.cs.db.cms-user.pass",
      "bbconfig.cs.db.systemuser.pass",
      "bbconfig.database.bbadmin.machine.systemuserpassword",
      "bbconfig.database.bbadmin.db.password",
      "antargs.default.users.administrator.password",
      "antargs.default.users.integration.password",
      "antargs.default.users.rootadmin.password",
      "antargs.default.vi.report.user.password");
  
  @Override
  public List<String> properties()
  {
    return _properties;
  }
  
  @Override
  public boolean validate(String setting)
  {
    if (setting.equals("bbconfig.cs.db.systemuser.pass") && Properties.osIsWindows()) {
      // this value is not checked on Windows
      return true;
    }
    
    // A missing licensed flag is treated as not licensed.
    String csLicensed = Installer.getIfInstantiated("bbinstaller.contentsystem.licensed");
    if (null == csLicensed)
    {
      csLicensed = "false";
    }
    
    // if the content system is not licensed, don't bother checking its passwords
    if (!csLicensed.equals("true") &&
        (setting.equals("bbconfig.cs.db.cms-user.pass") ||
         setting.equals("bbconfig.cs.db.systemuser.pass")))
    {
      return true;
    }
    
    if (setting.equals("bbconfig.cs.db.cms-user.pass") ||
        setting.equals("bbconfig.cs.db.systemuser.pass") ||
        setting.equals("bbconfig.database.bbadmin.machine.systemuserpassword") ||
        setting.equals("bbconfig.database.bbadmin.db.password") ||
        setting.equals("antargs.default.users.administrator.password") ||
        setting.equals("antargs.default.users.integration.password") ||
        setting.equals("antargs.default.users.rootadmin.password") ||
        setting.equals("antargs.default.vi.report.user.password"))
    {
      String password = Installer.getProperty(setting);
      // An unsubstituted token of the form @name@ counts as empty; for example,
      // "@antargs.default.users.rootadmin.password@" for that setting.
      if (null == password || "".equals(password) || password.equals("@" + setting + "@"))
      {
        // an empty password is allowed for the default user passwords when no hash is stored yet
        if ((setting.equals("antargs.default.users.administrator.password") ||
            setting.equals("antargs.default.users.integration.password") ||
             setting.equals("antargs.default.users.rootadmin.password")) &&
            null == Installer.getIfInstantiated(setting + ".md5"))
        {
          return true;
        }
        
        setError(setting, Strings.formatString("installer.invalid.empty.password", BbConfig.getLabel(setting)));
        return false;
      }

      // All passwords may be at most 20 characters except for system or db password
      if (!setting.equals("bbconfig.database.bbadmin.machine.systemuserpassword") && !setting.equals("bbconfig.cs.db.systemuser.pass"))
      {
        // Length is checked on the raw string, so a 21-character administrator password fails; the
        // two system-user passwords have no length limit here.
        if (MAXIMUM_PASSWORD_LENGTH < password.length())
        {
          setError(setting, Strings.formatString("installer.password.too.long", MAXIMUM_PASSWORD_LENGTH,
              BbConfig.getLabel(setting)));
          return false;
        }
      }
      // The hash is stored before the database check, so it is set even when that check then
      // fails.
      String md5 = SystemUtil.getMD5Hash(password);
      Installer.setProperty(setting + ".md5", md5);
      
      if (setting.equals("bbconfig.database.bbadmin.machine.systemuserpassword") || setting.equals("bbconfig.cs.db.systemuser.pass"))
      {
        // Only the two system-user passwords reach this database check, and a false result fails
        // the setting.
        DatabaseConnectionUtil dcu = new DatabaseConnectionUtil(this, Arrays.asList(setting));
        if (!dcu.checkDatabasePassword(setting))
        {
          return false;
        }
      }
      
      // if they are providing a bbadmin password, use it as the default password unless they've set something
      // explicit
      if (setting.equals("bbconfig.database.bbadmin.db.password"))
      {
        setDefaultPasswordIfNotSet("antargs.default.vi.db.password", password);
        setDefaultPasswordIfNotSet("antargs.default.vi.stats.db.password", password);
      }
      
      return true;
    }

    // Unknown settings are logged and accepted.
    Installer.logger().warning(Strings.formatString("installer.validate.unknown.property", setting));
    return true;
    
  }
  
  /**
   * Writes property and its .md5 hash. An existing value for property wins over password, and the
   * hash is recomputed from whichever value is kept, so an existing value is rewritten unchanged.
   */
  protected void setDefaultPasswordIfNotSet(String property, String password)
  {
    // keep the password if it is already set, otherwise use the password passed in
    String pass = Installer.getIfInstantiated(property);
    if (null != pass)
    {
      password = pass;
    }
    
    Installer.setProperty(property, password);
    
    String md5 = SystemUtil.getMD5Hash(password);
    Installer.setProperty(property + ".md5", md5);
  }
}
