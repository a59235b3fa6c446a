package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the Windows service start type for the collaboration server from the host names.
 */
public class CollabStartTypeValidator extends Validator
{
  private static final List<String> _properties =
    Arrays.asList(new String [] { "bbconfig.collabserver.service.starttype.win" });

  private static final String AUTO_START = "AUTO_START";
  private static final String DEMAND_START = "DEMAND_START";


  // Validator methods

  public List<String> properties()
  {
    return _properties;
  }

  public boolean validate(String setting)
  {
    // we have a list of 1 property

    if (setting.equals("bbconfig.collabserver.service.starttype.win"))
    {
      // if this collab server hostname matches the web server hostname, then we
      // automatically start the collabserver up with the web app.
      String collab    = Installer.getProperty("bbconfig.collabserver.fullhostname.default");
      String web       = Installer.getProperty("bbconfig.webserver.fullhostname");
      String startType = Installer.getIfInstantiated("bbconfig.collabserver.service.starttype.win");
      String autoStart = Installer.getIfInstantiated("bbconfig.collabserver.run.on.localhost");

      // An explicit DEMAND_START, or run.on.localhost set to "false", wins over the host
      // comparison. Anything else, including an earlier AUTO_START, is recomputed below.
      if (DEMAND_START.equals(startType) || "false".equals(autoStart))
      {
        // user has overridden, keep demand start
        Installer.setProperty("bbconfig.collabserver.service.starttype.win", DEMAND_START);
        return(true);
      }

      // The web server hostname is dereferenced here, so it must be set. The comparison ignores
      // case.
      if (web.equalsIgnoreCase(collab))
      {
        startType = AUTO_START;
      }
      else
      {
        startType = DEMAND_START;
      }
      Installer.setProperty("bbconfig.collabserver.service.starttype.win", startType);
    }
    else
    {
      Installer.logger().warning(Strings.formatString("installer.validate.unknown.property", setting));
    }

    return(true);
  }
}
