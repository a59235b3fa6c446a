/*
 * Validates port settings against the hosts they bind to. The web, app server, collaboration and
 * modperl ports must be free on the web server host. For these, the host name is validated first
 * and the installer services are stopped and awaited. A port counts as taken if a socket
 * connection to it succeeds. The database port works the other way round: it must already accept
 * connections on the database host, except on Windows, where it passes once the host validates.
 * The modperl port is skipped on Windows.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.logging.Logger;

import java.util.Arrays;
import java.util.List;

public class PortValidator extends Validator
{
  private static final List<String> _properties = Arrays.asList(
      "bbconfig.appserver.portnumber",
      "bbconfig.collabserver.portnumber.http.default",
      "bbconfig.collabserver.portnumber.tcp.default",
      "bbconfig.database.bbadmin.machine.portnumber",
      "bbconfig.unix.modperlport",
      "bbconfig.webserver.portnumber");
  
  @Override
  public List<String> properties()
  {
    return _properties;
  }
  
  @Override
  public boolean validate(String setting)
  {
    Logger logger = Installer.logger();
    
    if (setting.equals("bbconfig.unix.modperlport") && Properties.osIsWindows())
    {
      // the modperl port is not checked on Windows
      return true;
    }
    
    if (setting.equals("bbconfig.appserver.portnumber") ||
        setting.equals("bbconfig.collabserver.portnumber.http.default") ||
        setting.equals("bbconfig.collabserver.portnumber.tcp.default") ||
        setting.equals("bbconfig.unix.modperlport") ||
        setting.equals("bbconfig.webserver.portnumber"))
    {
      String port = Installer.getIfInstantiated(setting);
      try
      {
        // The host is validated through ValidatorManager before the socket test uses it; any
        // exception becomes this setting's error, using the exception's message.
        if (!ValidatorManager.manager().validate("bbconfig.webserver.fullhostname"))
        {
          setError(setting, Strings.formatString("installer.unknown.hostname", "bbconfig.webserver.fullhostname"));
          return false;
        }
      }
      catch (Exception e)
      {
        setError(setting, e.getMessage());
        return false;
      }
      
      if (isEmptyPropertyValue(port))
      {
        setEmptyPropertyError(setting);
        return false;
      }
      String host = Installer.getIfInstantiated("bbconfig.webserver.fullhostname");
      
      // The installer's own services are stopped and awaited before probing, so a port they hold
      // is not counted as in use.
      Installer.installer().stopServices();
      Installer.installer().waitForStopServices();
      
      // A non-numeric port counts as in use, so it fails here with the in-use message.
      boolean bInUse = PortUtil.portInUse(host, port);

      if (bInUse)
      {
        setError(setting, Strings.formatString("installer.port.in.use", port));
        return false;
      }
      return true;
    }

    if (setting.equals("bbconfig.database.bbadmin.machine.portnumber"))
    {
      String port = Installer.getIfInstantiated(setting);
      try
      {
        if (!ValidatorManager.manager().validate("bbconfig.database.bbadmin.machine.fullhostname"))
        {
          setError(setting, Strings.formatString("installer.unknown.hostname", "bbconfig.database.bbadmin.machine.fullhostname"));
          return false;
        }
      }
      catch (Exception e)
      {
        setError(setting, e.getMessage());
        return false;
      }
      
      if (Properties.osIsWindows())
      {
        return true;
      }
      
      // PortUtil counts a port that is not a number as in use, which would let it pass here
      try
      {
        Integer.parseInt(port);
      }
      catch (NumberFormatException e)
      {
        setError(setting, Strings.formatString("installer.port.not.a.number", port));
        return false;
      }
      
      String host = Installer.getIfInstantiated("bbconfig.database.bbadmin.machine.fullhostname");

      // Success here means something is listening, such as a running database server on that host
      // accepting the connection.
      if (PortUtil.portInUse(host, port))
      {
        return true;
      }
      else
      {
        setError(setting, Strings.formatString("installer.port.not.in.use", port));
        return false;
      }
    }
 
    // Unhandled settings are logged and accepted.
    logger.warning(Strings.formatString("installer.validate.unknown.property", setting));
    return true;
  }
}
