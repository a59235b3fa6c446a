package blackboard.installer.setter;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.logging.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * This class sets several fully qualified hostnames used during the 
 * installation.
 */
public class HostnameSetter implements Setter {

  private static InetAddress _localhost = null;
 
  private static final List<String> _properties = Arrays.asList(new String[] {
    "bbconfig.appserver.domainname",
    "bbconfig.appserver.fullhostname",
    "bbconfig.appserver.machinename",
    "bbconfig.collabserver.fullhostname.default",
    "bbconfig.database.bbadmin.machine.fullhostname",
    "bbconfig.database.bbadmin.machine.machinename",
    "bbconfig.webserver.fullhostname",
  } );
 
  public List<String> properties() { return _properties; }
   
  public String set(String setting) {
    String domain = null;
    String fqdn = null;
    String hostname = null;
   
    Logger logger = Installer.logger();
    try {
      if (null == _localhost) {
        _localhost = InetAddress.getLocalHost();
        _localhost = InetAddress.getByName(_localhost.getHostAddress());
      }
      fqdn = _localhost.getCanonicalHostName();

      if (isNumeric(fqdn)) {
        /*
         * If we can't translate an IP address into a host name we check
         * the properties to see if we find one. The domain name is null
         * unless a numeric machine name is already known.
         */
        String result = Installer.getIfInstantiated(setting);
        if (null == result) {

          String hostname_ = Installer.getIfInstantiated("bbconfig.appserver.machinename");
          if (setting.equals("bbconfig.database.bbadmin.machine.fullhostname")) {
            hostname_ = Installer.getIfInstantiated("bbconfig.database.bbadmin.machine.machinename");
          }

          result = hostname_;
          if (setting.equals("bbconfig.appserver.domainname")) {
            if (null != hostname_ && isNumeric(hostname_)) {
              result = "";
            }
            else {
              result = null;
            }
          }
          
          if (setting.equals("bbconfig.appserver.fullhostname")
              || setting.equals("bbconfig.collabserver.fullhostname.default")
              || setting.equals("bbconfig.database.bbadmin.machine.fullhostname")
              || setting.equals("bbconfig.webserver.fullhostname")) {
            
            String domain_ = Installer.getIfInstantiated("bbconfig.appserver.domainname");
            if (null != domain_ && null != result && !isNumeric(result)) {
              result = result + "." + domain_;
            }
            else {
              result = null;
            }
          }
        }
        return result;
      }

      // If we get here, we should have an actual name, not an address.
      int i = fqdn.indexOf('.');
      if (i >= 0) {
        if (i < fqdn.length()) {
          domain = fqdn.substring(i+1);
        }
        hostname = fqdn.substring(0, i);
      }
      else {
        hostname = fqdn;
      }
     
    } 
    catch (UnknownHostException e) {
      logger.error(Strings.getString("installer.cannot.find.hostname"));
      logger.error(e);

      /* null is returned because there is no way we can set the fully
       * qualified hostname if we can't find the hostname.
       */
      return null;      
    }
    if ( setting.equals("bbconfig.appserver.fullhostname") ||
         setting.equals("bbconfig.collabserver.fullhostname.default") ||
         setting.equals("bbconfig.database.bbadmin.machine.fullhostname") ||
         setting.equals("bbconfig.webserver.fullhostname")
       ) {
      return fqdn;
    }
    else if ( setting.equals("bbconfig.appserver.machinename") ||
              setting.equals("bbconfig.database.bbadmin.machine.machinename")
            ) {
      return hostname;
    }
     
   /* If the requested property was a domain name, we return whatever we have
    * obtained for "domain", not worrying if it is null or not.
    */
   else if (setting.equals("bbconfig.appserver.domainname")) {
      return domain;
   }
   else {
      logger.warning(
        Strings.formatString(
          "installer.uninstantiated.key",
          setting
        )
      );

      return null;
   }
  }
 
  public static boolean isNumeric(String fqdn) {
    if (null == fqdn) return false;
    
    for (int i = 0; i < fqdn.length(); i++) {
      char ch = fqdn.charAt(i);
      if (ch != '.' && !Character.isDigit(ch)) {
        return false;
      }
    }
    return true;
  }
 
}
