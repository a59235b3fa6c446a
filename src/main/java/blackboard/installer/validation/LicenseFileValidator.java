/*
 * Validates the license file path setting. It resolves the path, loads the file through
 * LicenseManagerFactory, and rejects a missing file, a directory, an unreadable license, a license
 * without the basic platform component, or one that would drop the enterprise platform. Along the
 * way it switches the workflow's content system on or off to match the new license, and warns when
 * the content system or portal would be lost. Downgrades are found by comparing the installed
 * license under the config base directory with the new one. On success the resolved full path is
 * written back to the property.
 */
package blackboard.installer.validation;

import blackboard.base.InitializationException;
import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.platform.License;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

public class LicenseFileValidator extends Validator
{
  /**
   * Component names passed to LicenseManager.isLicensed and compared against License.getComponent
   * values.
   */
  public static final String BASIC_PLATFORM_KEY = "basic.platform";
  public static final String CONTENT_SYSTEM_KEY = "enterprise.contentsystem";
  public static final String ENTERPRISE_PLATFORM_KEY = "enterprise.platform";
  public static final String PORTAL_KEY = "enterprise.portal";
  
  /**
   * The only setting this validator handles; validate(String) checks for exactly this name.
   */
  private static final List<String> _properties = Arrays.asList("antargs.licensefile.path");
  
  @Override
  public List<String> properties()
  {
    return _properties;
  }
  
  @Override
  public boolean validate(String setting)
  {
    // for the top-level validation, we check the specific property
    if (setting.equals("antargs.licensefile.path"))
    {
      // An unset or empty value is reported as an empty-property error before any file access.
      String filename = Installer.getIfInstantiated(setting);
      if (isEmptyPropertyValue(filename))
      {
        setEmptyPropertyError(setting);
        return false;
      }
      
      // get the full path if they provided relative path
      filename = Properties.getFullPath(filename);

      
      File licenseFile = new File(filename);
      
      // A directory at that path fails with the same not-found error as a missing file.
      if (!licenseFile.exists() ||
          licenseFile.isDirectory())
      {
        setError(setting, Strings.formatString("installer.file.not.found",
            licenseFile.toString()));
        return false;
      }
      LicenseManager license = null;
      // Runtime failures and InitializationException while loading both produce the same
      // invalid-license error for the resolved path.
      try
      {
        license = LicenseManagerFactory.newInstance(licenseFile, true);
        
      }
      catch (RuntimeException e)
      {
        setError(setting, Strings.formatString("installer.invalid.license", filename));
        return false;
      }
      catch (InitializationException ie)
      {
        setError(setting, Strings.formatString("installer.invalid.license", filename));
        return false;
      }
      
      // The content system toggle runs before the expiry and downgrade checks, so the workflow
      // follows the new license even when validation then fails; it is skipped when there is no
      // workflow.
      if (null != Installer.workflow())
      {
        if (license.isLicensed(CONTENT_SYSTEM_KEY))
        {
          Installer.workflow().enableContentSystem();
        }
        else
        {
          Installer.workflow().disableContentSystem();
        }
      }
      
      // if the license is all expired, it doesn't do us any good to try to proceed
      if (!license.isLicensed(BASIC_PLATFORM_KEY))
      {
        setError(setting, Strings.getString("installer.expired.license"));
        return false;
      }
      
      //  The old license is still here.
      LicenseManager currentLicense = getCurrentLicense();
      
      Vector<String> components = getComponentDowngrades(currentLicense, license);
      // Losing the enterprise platform is the only downgrade that fails validation; content system
      // and portal losses below only warn.
      if (components.contains(ENTERPRISE_PLATFORM_KEY))
      {
        setError(setting, Strings.getString("installer.cannot.downgrade.basic"));
        return false;
      }
      
      // If the base directory is flagged as already holding the content system, a new license
      // without it warns even when no previous license could be read.
      String hasCS = Installer.getIfInstantiated("bbinstaller.basedir.contains.cs");
      if (null != hasCS && hasCS.equals("true"))
      {
        if (!license.isLicensed(CONTENT_SYSTEM_KEY))
        {
          setWarning(setting, Strings.getString("installer.downgrading.component.cs"));
        }
      }
      
      if (components.contains(CONTENT_SYSTEM_KEY))
      {
        setWarning(setting, Strings.getString("installer.downgrading.component.cs"));
      }
      
      if (components.contains(PORTAL_KEY))
      {
        setWarning(setting, Strings.getString("installer.downgrading.component.portal"));
      }

      // Stores the resolved full path, so later readers of the property get the absolute form.
      Installer.setProperty(setting, filename);
      return true;
    }
      
    // Any other setting is logged and accepted rather than failed.
    Installer.logger().warning(Strings.formatString("installer.validate.unknown.property", setting));
    return true;
  }
  
  /**
   * Returns, sorted by name, each component that has an unexpired license in mgr1 but no license
   * at all in mgr2; expired licenses in mgr2 still count as present. For example, mgr1 with
   * unexpired enterprise.portal and enterprise.platform, and mgr2 listing only
   * enterprise.platform, gives [enterprise.portal]. Either manager being null yields an empty
   * list.
   */
  public Vector<String> getComponentDowngrades(LicenseManager mgr1, LicenseManager mgr2) {
    TreeSet<String> keys = new TreeSet<String>();
    Vector<String> result = new Vector<String>();
    if ((null == mgr1) || (null == mgr2)) {
      return result; // No previous license.
    }
    License[] licenses = mgr1.listLicenses();
    HashSet<String> components = new HashSet<String>();
    for(License license: mgr2.listLicenses()) {
      components.add(license.getComponent());
    }
    for(License license : licenses) {
      if (!license.isExpired()) {
        String component = license.getComponent();
        if (!components.contains(component)) {
          keys.add(component);
        }
      }
    }
    for(String key : keys) {
      result.add(key);
    }
    return result;
  }
  
  /**
   * Loads config/license/blackboard-license.xml under the bbconfig.basedir value and returns null
   * when that property is unset or loading throws, so callers must handle null.
   */
  public LicenseManager getCurrentLicense() {
    String filename = Installer.getIfInstantiated("bbconfig.basedir");
    if (null == filename) {
      return null;
    }
    filename += "/config/license/blackboard-license.xml";
    
    File license = new File(filename);
    LicenseManager mgr = null;
    try {
      mgr = LicenseManagerFactory.newInstance(license, true);
    }
    catch (RuntimeException e)
    {
      // do nothing
    }
    catch (InitializationException ie)
    {
      // do nothing
    }
    return mgr;
  }

  /**
   * Loads the license named by the license file path property without recording errors, returning
   * null for an unset or empty path, a missing file, a directory or a load failure.
   */
  public LicenseManager getNewLicense() {
    LicenseManager license = null;
    String filename = Installer.getIfInstantiated("antargs.licensefile.path");
    if ((null == filename) || (filename.equals(""))) {
      return license;
    }
    filename = Properties.getFullPath(filename);
    File licenseFile = new File(filename);
    if (!licenseFile.exists() ||
        licenseFile.isDirectory())
    {
      return license;
    }
    try
    {
      license = LicenseManagerFactory.newInstance(licenseFile, true);
    }
    catch (RuntimeException e)
    {
      // do nothing
    }
    catch (InitializationException ie)
    {
      // do nothing
    }
    return license;
  }
}
