/*
 * Checks host-related settings by resolving each name through DNS. The database host setting also
 * decides whether the database is local or remote: it stores the short machine name, tells the UI
 * workflow which case applies, and on Windows with a local database requires one of two registry
 * keys. The domain setting is checked by resolving the app server machine name joined to the
 * domain. Settings outside the list pass with a warning.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;
import blackboard.installer.logging.Logger;
import blackboard.installer.ui.Workflow;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class HostnameValidator
    extends Validator
{
    /**
     * Both keys below are built from this base path; a local database on Windows passes only if
     * either key exists.
     */
    private static final String MSSQL_BASE_REGKEY = "Software\\Microsoft\\Microsoft SQL Server";
    private static final String MSSQL2000_REGKEY = MSSQL_BASE_REGKEY + "\\8.00.000";
    private static final String MSSQL2005_REGKEY = MSSQL_BASE_REGKEY + "\\90";

    private static final List<String> _properties = Arrays.asList(new String[] {
        "bbconfig.appserver.domainname",
        "bbconfig.appserver.fullhostname",
        "bbconfig.appserver.machinename",
        "bbconfig.collabserver.fullhostname.default",
        "bbconfig.database.bbadmin.machine.fullhostname",
        "bbconfig.smtpserver.hostname",
        "bbconfig.webserver.fullhostname"
    });

    /**
     * Hostname settings get an empty check, then a DNS lookup. The domain setting has its own
     * branch, and anything else falls through to the warning at the end.
     */
    public boolean validate(String setting)
    {
        Logger logger = Installer.logger();

        if (setting.equals("bbconfig.appserver.fullhostname") ||
            setting.equals("bbconfig.appserver.machinename") ||
            setting.equals("bbconfig.collabserver.fullhostname.default") ||
            setting.equals("bbconfig.database.bbadmin.machine.fullhostname") ||
            setting.equals("bbconfig.smtpserver.hostname") ||
            setting.equals("bbconfig.webserver.fullhostname"))
        {
            String hostname = Installer.getIfInstantiated(setting);
            // Make sure hostname isn't null or empty
            if (isEmptyPropertyValue(hostname))
            {
                setEmptyPropertyError(setting);
                return false;
            }

            Workflow workflow = Installer.workflow ();
            if (validateHostname(hostname))
            {
                if (setting.equals("bbconfig.database.bbadmin.machine.fullhostname"))
                {
                    // The machine name is the text before the first dot, e.g. "db1.example.org"
                    // gives "db1"; a name with no dot is used whole.
                    int dotIndex = hostname.indexOf('.');
                    String machineName = hostname;
                    if (dotIndex >= 0)
                    {
                        machineName = hostname.substring (0, dotIndex);
                    }
                    Installer.setProperty (
                        "bbconfig.database.bbadmin.machine.machinename",
                        machineName
                    );
                    // The app server full hostname is reconciled before it is compared with the
                    // database host.
                    Installer.reconcileHostname (
                        "bbconfig.appserver.machinename",
                        "bbconfig.appserver.domainname",
                        "bbconfig.appserver.fullhostname");
                    String app = Installer.getIfInstantiated ("bbconfig.appserver.fullhostname");
                    // The database is remote only when the app host is known and differs; an
                    // unknown app host counts as local. With no workflow, the notification is
                    // skipped and the result is unchanged.
                    if (null != app && !hostname.equals (app))
                    {
                        if (null != workflow)
                        {
                            workflow.setDatabaseRemote();
                        }
                    }
                    else
                    {
                        if (null != workflow)
                        {
                            workflow.setDatabaseLocal();
                        }
                        // The registry check runs only for a local database on Windows; a remote
                        // database or another OS skips it.
                        if (Properties.osIsWindows ())
                        {
                            if (SystemUtil.registryValueExists (MSSQL2000_REGKEY) ||
                                SystemUtil.registryValueExists (MSSQL2005_REGKEY))
                            {
                                // we found an installed MSSQL
                            }
                            else
                            {
                                setError(setting, Strings.getString("installer.cannot.find.mssql"));
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
            else
            {
                // Any name that does not resolve fails with the hostname in the message.
                setError(setting, Strings.formatString("installer.unknown.hostname", hostname));
                return false;
            }
        }
        else if (setting.equals("bbconfig.appserver.domainname"))
        {
            String domain = Installer.getIfInstantiated(setting);
            String hostname = Installer.getIfInstantiated("bbconfig.appserver.machinename");

            // Without a machine name there is nothing to resolve, so the domain setting fails.
            if (null == hostname)
            {
                return false;
            }

            // E.g. machine "app" and domain "example.org" resolve "app.example.org". A null or
            // empty domain is stored as "", and just "app" is resolved.
            if (null != domain && !domain.equals(""))
            {
                hostname += "." + domain;
            }
            else
            {
                Installer.setProperty(setting, "");
            }

            if (validateHostname(hostname))
            {
                return true;
            }
            else
            {
                setError(setting, Strings.formatString("installer.unknown.domainname", domain));
                return false;
            }
        }

        // Settings outside both branches pass.
        logger.warning(Strings.formatString("installer.validate.unknown.property", setting));
        return true;
    }

    /**
     * Validates a hostname by doing a DNS lookup
     */
    protected static boolean validateHostname(String hostname)
    {
        // Any name the resolver accepts passes, including an IP address literal, which InetAddress
        // parses without a lookup; only UnknownHostException is turned into false.
        try
        {
            InetAddress.getByName(hostname);
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#properties()
     */
    public List<String> properties()
    {
        return _properties;
    }
}
