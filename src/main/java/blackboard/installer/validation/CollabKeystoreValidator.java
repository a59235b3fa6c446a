/*
 * Checks the two collaboration keystore settings and fills in defaults when they are empty, so
 * validation fails only when no default keystore filename can be worked out; unknown settings log
 * a warning and pass.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.logging.Logger;

import java.util.Arrays;
import java.util.List;

public class CollabKeystoreValidator extends Validator
{
  private static final List<String> _properties =
    Arrays.asList(new String [] { "bbconfig.collabserver.keystore.filename",
                                  "bbconfig.collabserver.keystore.password"
                                });

  /**
   * Stored as the password whenever that setting is null or empty.
   */
  private static final String DEFAULT_KEYSTORE_PASSWORD = "<keystore-password>";

  // Validator methods

  public List<String> properties()
  {
    return _properties;
  }

  public boolean validate(String setting)
  {
    Logger logger = Installer.logger();

    if (setting.equals("bbconfig.collabserver.keystore.filename"))
    {
      // Check that the keystore filename is a valid path/filename

      String filename = Installer.getIfInstantiated(setting);

      if (isEmptyPropertyValue(filename))
      {
        // Use the default keystore filename

        try
        {
          // Asks the setter for the derived default; any exception it throws, not only a missing
          // value, is reported as an empty-property error.
          String defaultFilename = Installer.setter().determineProperty(setting);
          Installer.setProperty(setting, defaultFilename);
        }
        catch (Exception e)
        {
          // The default filename could not be determined

          setEmptyPropertyError(setting);
          return(false);
        }
      }

      return(true);
    }
    else if (setting.equals("bbconfig.collabserver.keystore.password"))
    {
      String password = Installer.getIfInstantiated(setting);

      // A null or empty password is replaced rather than rejected, so this branch never fails.
      if ((null == password) || password.equals(""))
        Installer.setProperty(setting, DEFAULT_KEYSTORE_PASSWORD);

      return(true);
    }
    else
    {
      // Anything but one of the known properties simply passes validation.
      logger.warning(Strings.formatString("installer.validate.unknown.property", setting));
      return(true);
    }
  }
}
