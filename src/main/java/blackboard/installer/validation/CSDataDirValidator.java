package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.logging.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Validator class for the content system external_data_directories properties
 */
public class CSDataDirValidator extends Validator
{
  private static final List<String> _properties =
    Arrays.asList(new String [] {
      "bbconfig.cs.external.data.courses",
      "bbconfig.cs.external.data.inst",
      "bbconfig.cs.external.data.library",
      "bbconfig.cs.external.data.orgs",
      "bbconfig.cs.external.data.users"
  });

  public List<String> properties()
  {
    return _properties;
  }

  /**
   * Every setting passes unless the content system is licensed; a missing licence flag counts as
   * unlicensed.
   */
  public boolean validate(String setting)
  {
    Logger logger = Installer.logger();

    // only if the content system is licensed
    String csLicensed = Installer.getIfInstantiated("bbinstaller.contentsystem.licensed");

    if (null == csLicensed)
      csLicensed = "false";

    if (!csLicensed.equals("true"))
    {
      return(true);
    }

    if (setting.equals("bbconfig.cs.external.data.courses") ||
        setting.equals("bbconfig.cs.external.data.inst") ||
        setting.equals("bbconfig.cs.external.data.library") ||
        setting.equals("bbconfig.cs.external.data.orgs") ||
        setting.equals("bbconfig.cs.external.data.users"))
    {
      // Check that it is a valid absolute path.

      String filename = Installer.getIfInstantiated(setting);

      if (isEmptyPropertyValue(filename))
      {
        setEmptyPropertyError(setting);
        return(false);
      }

      File dir = new File(filename);

      if (!dir.isAbsolute())
      {
        Installer.removeProperty(setting);

        setError(setting, Strings.formatString("installer.dirname.not.absolute", filename));
        return(false);
      }

      // get the full path
      filename = Properties.getFullPath(filename);
      filename = Properties.normalizePathname(filename);
      filename = filename.replace('\\', '/');
      Installer.setProperty(setting, filename);

      // Rebuilt from the stored path so the existence check and mkdirs use exactly the value
      // saved.
      dir = new File(filename);

      // if the basedir contains a content system, we expect that a file store exists, otherwise we will create it
      // if it does not already exist

      String existing = Installer.getIfInstantiated("bbinstaller.basedir.contains.cs");

      // When the base directory already holds a content system, the store must already exist. A
      // missing one fails without an error message and is never created.
      if ((null != existing) && existing.equals("true"))
      {
        if (!dir.exists())
        {
          return (false);
        }

        return (true);
      }

      if (!dir.exists())
      {
        // create the directory
        if (!dir.mkdirs())
        {
          setError(setting, Strings.formatString("installer.unable.to.create.directory", dir.toString()));
          return(false);
        }
      }
    }
    else
    {
      logger.warning(Strings.formatString("installer.validate.unknown.property", setting));
      return(true);
    }

    return(true);
  }
}
