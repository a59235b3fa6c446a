/*
 * On Windows, checks that the web server service registry key exists and that its MajorVersion is
 * at least IIS_MIN_VERSION; other platforms always pass. Each failure is reported against
 * bbconfig.basedir.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;
import blackboard.installer.logging.Logger;

import java.util.List;
import java.util.Vector;

public class IISValidator
    extends Validator
{
    private static final String IIS_REGKEY = "SYSTEM\\CurrentControlSet\\Services\\W3SVC\\Parameters";
    public static final String IIS_MIN_VERSION = "5";

    /**
     * Empty, so this check runs by calling validate directly, not per setting.
     */
    private static final List<String> _properties = new Vector<String>();

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#properties()
     */
    public List<String> properties()
    {
        return _properties;
    }

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#validate(java.lang.String)
     */
    public boolean validate(String setting)
    {
        // The setting name is ignored; the same system check runs for any setting.
        return validate();
    }

    public boolean validate()
    {
        Logger logger = Installer.logger();
        if (Properties.osIsWindows ())
        {
            if (!SystemUtil.registryValueExists(IIS_REGKEY))
            {
                logger.warning(Strings.getString("installer.cannot.find.iis.regkey"));
                setError("bbconfig.basedir", Strings.getString("installer.cannot.find.iis.regkey"));
                return false;
            }
            else
            {
                // Starts at "0", so a registry read that throws is logged and then still goes
                // through the version comparison below rather than the empty-value branch.
                String currentIISVersion = "0";

                try
                {
                    currentIISVersion = SystemUtil.getRegistryValue(IIS_REGKEY, "MajorVersion");
                }
                catch (Exception e)
                {
                    logger.error(e);
                }

                if (null != currentIISVersion && !currentIISVersion.equals(""))
                {
                    // A negative compareVersions result against "5" means the installed major
                    // version is below the minimum and is rejected.
                    if (0 > VersionValidator.compareVersions(currentIISVersion, IIS_MIN_VERSION))
                    {
                        setError("bbconfig.basedir", Strings.getString("installer.cannot.find.iis.regkey"));
                        return false;
                    }
                }
                else
                {
                    // A null or empty MajorVersion is treated the same as a missing key.
                    logger.warning(Strings.getString("installer.cannot.find.iis.regkey"));
                    setError("bbconfig.basedir", Strings.getString("installer.cannot.find.iis.regkey"));
                    return false;
                }
            }
        }
        return true;
    }
}
