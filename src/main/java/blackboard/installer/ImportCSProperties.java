/*
 * Loads an old Content System properties file and copies its values into the installer's
 * user-supplied properties, renaming each old cms.* or xythos.* key to its bbconfig.cs.* key. The
 * constructor builds the rename table and reads the file; importCSProperties then marks that the
 * base directory holds the Content System and passes each changed value to Installer.
 */
package blackboard.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

public class ImportCSProperties extends java.util.Properties
{
  /**
   * Maps each old key to its new key; keys missing here are imported under their own name.
   */
  protected java.util.Properties _csPropertyMapping = null;

  static final long serialVersionUID = 0L;

  public ImportCSProperties(String filename) throws IOException
  {
    _csPropertyMapping = new java.util.Properties();
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_DB_CMS_USER_PASS, BbConfig.CS_DB_CMS_USER_PASS);
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_DB_SA_USER, BbConfig.CS_DB_SA_USER);
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_DB_SYSTEMUSER_PASS, BbConfig.CS_DB_SYSTEMUSER_PASS);
    
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_EXTERNAL_DATA_COURSES, BbConfig.CS_EXTERNAL_DATA_COURSES);
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_EXTERNAL_DATA_INST, BbConfig.CS_EXTERNAL_DATA_INST);
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_EXTERNAL_DATA_LIBRARY, BbConfig.CS_EXTERNAL_DATA_LIBRARY);
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_EXTERNAL_DATA_ORGS, BbConfig.CS_EXTERNAL_DATA_ORGS);
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_EXTERNAL_DATA_USERS, BbConfig.CS_EXTERNAL_DATA_USERS);
    
    _csPropertyMapping.setProperty(BbConfig.OLD_CS_VIRTUAL_SERVER_NAME, BbConfig.CS_VIRTUAL_SERVER_NAME);

    File file = new File(filename);
    // A missing file or a directory leaves this object empty, so importCSProperties later does
    // nothing.
    if (file.exists() && !file.isDirectory())
    {
      readProperties(file);
    }
  }

  protected void readProperties(File file) throws IOException
  {
    try (BufferedReader reader = new BufferedReader(new FileReader(file)))
    {
      String line = reader.readLine();
      while (null != line)
      {
        // Parsing is done by hand rather than with Properties.load: backslashes turn into slashes
        // first, and the key and value keep any spaces around '='.
        line = line.replace('\\', '/');
        int hash = line.indexOf('#');
        int equals = line.indexOf('=');
        if (-1 == hash) hash = line.length();

        // Only lines with '=' before any '#' count; for "a=b#c" the key is "a" and the value "b",
        // for "a=" the value is empty, and "#a=b" is skipped.
        if (-1 != equals && hash >= equals)
        {
          String key = line.substring(0, equals);
          String value = "";
          if (equals < hash - 1) value = line.substring(equals + 1, hash);

          if (null != key && null != value)
          {
            setProperty(key, value);
          }
        }

        line = reader.readLine();
      }
    }
  } // method: readProperties

  public void importCSProperties()
  {
    // With no entries the Content System flag is left unset.
    if (0 >= size()) return;
    Installer.setProperty(BbConfig.INSTALLER_BASEDIR_CONTAINS_CS, "true");
    
    Enumeration<?> enumer = propertyNames();
    while (enumer.hasMoreElements())
    {
      String cskey = (String) enumer.nextElement();
      String key = cskey;
      
      if (_csPropertyMapping.containsKey(cskey)) key = _csPropertyMapping.getProperty(cskey);
      else
      {
        Installer.logger().debug(Strings.formatString("installer.unknown.cs.key", key));
      }

      // Get the user's value, if there is one
      String currVal = Installer.getIfInstantiated(key);
      String newVal = getProperty(cskey);
      
      // A null current value also differs, so a key not yet set in Installer is always set here.
      if (!newVal.equals(currVal))
      {
        // Never write password values to the log
        String logVal = BbConfig.isPasswordProperty(key) ? "********" : newVal;
        Installer.logger().debug(Strings.formatString("installer.setting.cs.property", key, logVal, cskey));
        Installer.setUserSuppliedProperty(key, newVal);
      }
    }
  }

}
