/*
 * Derives password properties from other password properties that are already instantiated; none
 * is determined here, so a missing source yields null. The two content-system passwords copy the
 * administrator and system user passwords, and each .md5 key hashes the property named by that key
 * without its suffix.
 */
package blackboard.installer.setter;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.util.Arrays;
import java.util.List;

/**
 * This class is used to set passwords.
 */
public class PasswordSetter implements Setter {
  
  private static final List<String> _properties = Arrays.asList(new String[] { 
    "bbconfig.cs.db.cms-user.pass", 
    "bbconfig.cs.db.systemuser.pass", 
    "antargs.default.users.administrator.password.md5",
    "antargs.default.users.guest.password.md5",
    "antargs.default.users.integration.password.md5",
    "antargs.default.users.rootadmin.password.md5" } );

  public List<String> properties() { return _properties; }

  public String set(String setting) {
    if (setting.equals("bbconfig.cs.db.cms-user.pass")) {
      // The CMS user takes the administrator's password unchanged.
      return Installer.getIfInstantiated("antargs.default.users.administrator.password");
    }

    if (setting.equals("bbconfig.cs.db.systemuser.pass")) {
      return Installer.getIfInstantiated("bbconfig.database.bbadmin.machine.systemuserpassword");
    }
    
    if (   setting.equals("antargs.default.users.administrator.password.md5")
        || setting.equals("antargs.default.users.guest.password.md5")
        || setting.equals("antargs.default.users.integration.password.md5")
        || setting.equals("antargs.default.users.rootadmin.password.md5")
       ) {
      // Drops the 4-character ".md5" suffix, e.g. "antargs.default.users.guest.password.md5" gives
      // "antargs.default.users.guest.password".
      String prop = setting.substring(0, setting.length()-4);
      String password = Installer.getIfInstantiated(prop);
      // An unset plain password leaves the hash unset instead of hashing null.
      if (password == null) return null;
      return SystemUtil.getMD5Hash(password);
    }

    Installer.logger().warning(
      Strings.formatString(
        "installer.uninstantiated.key",
        setting
      )
    );

    return null;
  }
}
