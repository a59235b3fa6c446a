package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the application base directory and the shared directory. Each is rewritten as a full path
 * with forward slashes, and the settings that depend on it are then determined.
 */
public class BaseDirValidator extends Validator
{
  public static final String REQUIRED_BB_VERSION = "6.3.1.229";

  private static final List<String> _properties =
    Arrays.asList(new String [] { "bbconfig.basedir",
                                  "bbconfig.base.shared.dir"
                                });

  public List<String> properties()
  {
    return _properties;
  }

  public boolean validate(String setting)
  {
    Logger logger = Installer.logger();

    if (setting.equals("bbconfig.basedir"))
    {
      // Check that the bb app base directory is a valid absolute path.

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
      // Backslashes become forward slashes so the "/blackboard" suffix check below also matches
      // Windows input.
      filename = filename.replace('\\', '/');

      // Users can specify just the base dir... in which case it is / `blackboard` appended
      // However, it is possible for the user to specify the blackboard dir as part of the path as well, in which,
      // we do not append it.

      if (!filename.endsWith("/blackboard")) {
        if (!filename.endsWith("/"))
          filename += "/";

        filename += "blackboard";
      }

      // The adjusted path is stored before any later check can fail, so it is kept even when
      // validation returns false.
      Installer.setProperty("bbconfig.basedir", filename);

      // Get the default is installed flag out of the way
      Installer.setProperty("bbinstaller.basedir.contains.app", "false");

      // Check the disk space
      File basedir = new File(filename);

      DiskSpaceValidator dsv = new DiskSpaceValidator();
      if (!dsv.validate(basedir)) {
        setError(setting, Strings.formatString("installer.disk.space.invalid", DiskSpaceValidator.MINIMUM_DISK_SPACE_REQUIRED, DiskSpaceValidator.getBytesAvailable()));
        return (false);
      }

      // A base directory that doesn't exist yet has no configuration to read, so only the derived
      // defaults are set.
      if (!basedir.exists())
      {
        // set the derived directory defaults
        setDerivedProperties();
        return(true);
      }

      // if this is a valid base dir, we should have a config/bb-config.properties file under it
      File bbconfig = new File(basedir, "config" + File.separator + "bb-config.properties");
      if (bbconfig.exists())
      {
        // set the properties from the existing bb-config.props file
        try
        {
          // Values from the existing installation are loaded before the contains-app flag is set
          // and the install type is determined.
          Installer.installer().readProperties(basedir.toString(), false);
        }
        catch (IOException e)
        {
          setError(setting, Strings.formatString("installer.cannot.read.from.file", bbconfig.toString()));
          return(false);
        }

        // we get here if a bb-config properties file exists... don't want to clobber this file
        Installer.setProperty("bbinstaller.basedir.contains.app", "true");

        Installer.setInstallType();

        try
        {
          // The version is read from the file on disk, separately from the values just loaded into
          // the installer.
          Properties existingConfigProps = new Properties(bbconfig.toString());
          final String KEY_VERSION = "bbconfig.version.number";
          String existingVersion = existingConfigProps.getProperty(KEY_VERSION);

          // compare the two versions
          if ((null != existingVersion) && !existingVersion.equalsIgnoreCase("")) {
            if (VersionValidator.compareVersions(existingVersion, REQUIRED_BB_VERSION) < 0) {
              setError(setting, Strings.formatString("installer.invalid.bb.version.number", REQUIRED_BB_VERSION));
              return(false);
            } else {
              //  compare existing vs new versions
              String newVersion = Installer.getIfInstantiated(KEY_VERSION);
              if (VersionValidator.compareVersions(existingVersion, newVersion) > 0) {
                setError(setting, Strings.formatString("installer.cannot.downgrade.version", newVersion));
                return(false);
              }
            }
          }
        } catch (IOException ioe) {
          // an unreadable existing config file is ignored here
        }

        // set the derived directory values
        setDerivedProperties();
        return(true);
      }

      // set the derived directory values
      setDerivedProperties();

      // if there is no bb-config.properties file
      return(true);
    }
    else if (setting.equals("bbconfig.base.shared.dir"))
    {
      // Check that the bb shared directory is a valid absolute path.

      String filename = Installer.getIfInstantiated(setting);

      // Unlike the base directory, an empty shared directory fails without an error message being
      // set.
      if ((null == filename) || (filename.equals("")))
        return(false);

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
      // Stored before the dependent settings below are determined.
      Installer.setProperty(setting, filename);

      // determine dependent settings
      Installer.setter().determineAndSet("bbconfig.base.shared.dir.win");
      Installer.setter().determineAndSet("bbconfig.cs.external.data.courses");
      Installer.setter().determineAndSet("bbconfig.cs.external.data.orgs");
      Installer.setter().determineAndSet("bbconfig.cs.external.data.inst");
      Installer.setter().determineAndSet("bbconfig.cs.external.data.library");
      Installer.setter().determineAndSet("bbconfig.cs.external.data.users");

      // for an app server install, check to see
      // if the loadbalancing bb-config.properties.original file exists

      String installType = Installer.getProperty("bbinstaller.installation.type");
      // Only an app server install picks up settings exported to the shared directory.
      if ("installer.installoption.appserver".equals(installType))
      {
        retrieveLoadBalancedProperties("loadbalancing/bb-config.properties.original");
      }
    }
    else
    {
      // Anything but one of the known properties simply passes validation.
      logger.warning(Strings.formatString("installer.validate.unknown.property", setting));
      return(true);
    }

    return(true);
  }

  /**
   * Merges settings from a file under the shared directory. A missing file is skipped silently. A
   * read failure is only logged, so it never fails validation.
   */
  private void retrieveLoadBalancedProperties(String filename)
  {
    File sharedPropsFile = new File(Installer.getProperty("bbconfig.base.shared.dir"), filename);
    if (!sharedPropsFile.exists())
      return;

    try
    {
      // load the properties from the exported shared file
      Properties sharedProps = new Properties(sharedPropsFile.toString());

      // remove properties that must be unique to this instance
      sharedProps.remove("bbconfig.appserver.domainname");
      sharedProps.remove("bbconfig.appserver.fullhostname");
      sharedProps.remove("bbconfig.appserver.machinename");
      sharedProps.remove("bbconfig.basedir");
      sharedProps.remove("bbconfig.basedir.win");
      sharedProps.remove("bbconfig.base.shared.dir");
      sharedProps.remove("bbconfig.base.shared.dir.win");
      sharedProps.remove("bbconfig.java.home");
      sharedProps.remove("bbconfig.java.home.win");
      sharedProps.remove("antargs.licensefile.path");
      sharedProps.remove("bbconfig.webserver.fullhostname");

      Installer.mergeProperties(sharedProps);
    }
    catch (IOException e)
    {
      Installer.logger().error(e);
    }
  }

  /**
   * Runs on every successful base directory path, whether or not an installation already exists
   * there.
   */
  private void setDerivedProperties()
  {
    // determine dependent settings
    Installer.setter().determineAndSet("bbconfig.basedir.win");

    // Determine Shared Directory Config
    Installer.setter().determineAndSet("bbconfig.base.shared.dir");

    Installer.setter().determineAndSet("bbconfig.database.bbadmin.db.datadir");
    Installer.setter().determineAndSet("bbconfig.database.bbadmin.db.mssql.logdir.win");
    Installer.setter().determineAndSet("bbconfig.database.bbadmin.db.oracle.indexdir");

    Installer.setter().determineAndSet("bbconfig.collabserver.keystore.filename");

  }
}
