/*
 * Validates the admin database directory settings. Each value must be absolute and is stored
 * normalized, in the slash style its setting uses. For a database on this machine, the directory
 * must exist or be creatable. Whether the database is remote comes from
 * bbinstaller.database.is.remote, or, if that is unset, from comparing the app server and database
 * full hostnames. Each platform skips the directory setting that does not apply to it.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.logging.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DatabaseDirValidator
    extends Validator
{
    /**
     * These are the settings this validator handles; validate skips the Windows log dir and the
     * index dir each on one platform.
     */
    private static final List<String> _properties = Arrays.asList(new String[] {
        "bbconfig.database.bbadmin.db.datadir",
        "bbconfig.database.bbadmin.db.mssql.logdir.win",
        "bbconfig.database.bbadmin.db.oracle.indexdir"
    });

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#validate(java.lang.String)
     */
    public boolean validate(String setting)
    {
        Logger logger = Installer.logger();

        // On Windows the index dir is accepted without reading its value, and elsewhere the
        // Windows log dir is, so the other platform's setting never fails here.
        if (Properties.osIsWindows() &&
            setting.equals("bbconfig.database.bbadmin.db.oracle.indexdir"))
        {
            return true;
        }

        if (!Properties.osIsWindows() &&
            setting.equals("bbconfig.database.bbadmin.db.mssql.logdir.win"))
        {
            return true;
        }

        String remoteDb = Installer.getIfInstantiated("bbinstaller.database.is.remote");
        if (null == remoteDb)
        {
            // The three app server hostname settings are reconciled before the full name is read
            // below.
            Installer.reconcileHostname(
                "bbconfig.appserver.machinename",
                "bbconfig.appserver.domainname",
                "bbconfig.appserver.fullhostname");
            String appHost = Installer.getIfInstantiated ("bbconfig.appserver.fullhostname");
            String dbHost = Installer.getIfInstantiated ("bbconfig.database.bbadmin.machine.fullhostname");
            // The database counts as remote only when both hostnames are known and differ, e.g.
            // app "app.example.org" and db "db.example.org"; a missing hostname means local.
            if (null != appHost && null != dbHost && !dbHost.equals (appHost))
            {
                remoteDb = "true";
            }
            else
            {
                remoteDb = "false";
            }
        }
        // Any setting outside the three handled here passes with a warning.
        if (!setting.equals ("bbconfig.database.bbadmin.db.datadir") &&
             !setting.equals ("bbconfig.database.bbadmin.db.mssql.logdir.win") &&
            !setting.equals("bbconfig.database.bbadmin.db.oracle.indexdir"))
        {
            logger.warning(Strings.formatString("installer.validate.unknown.property", setting));
            return true;
        }

        String filename = Installer.getIfInstantiated(setting);
        if (isEmptyPropertyValue(filename))
        {
            setEmptyPropertyError(setting);
            return false;
        }

        // Get absolute OS-specific pathname of base dir
        File dir = new File(filename);
        // A relative path is rejected, and the property is removed along with setting the error.
        if (!dir.isAbsolute())
        {
            // Set the error
            Installer.removeProperty(setting);
            setError(setting, Strings.formatString("installer.dirname.not.absolute", filename));
            return false;
        }
        filename = Properties.getFullPath(filename);
        filename = Properties.normalizePathname(filename);
        // Data and index dirs are stored with forward slashes, e.g. "D:\db\data" becomes
        // "D:/db/data". The Windows log dir is stored with backslashes, e.g. "C:/db/log" becomes
        // "C:\db\log".
        if (setting.equals ("bbconfig.database.bbadmin.db.datadir") ||
            setting.equals ("bbconfig.database.bbadmin.db.oracle.indexdir"))
        {
            filename = filename.replace('\\', '/');
        }
        if (setting.equals("bbconfig.database.bbadmin.db.mssql.logdir.win"))
        {
            filename = filename.replace('/', '\\');
        }
        Installer.setProperty(setting, filename);
        if (setting.equals ("bbconfig.database.bbadmin.db.datadir"))
        {
            // Runs only for the data dir, after its normalized value is stored, to set the related
            // .win setting.
            Installer.setter().determineAndSet("bbconfig.database.bbadmin.db.datadir.win");
        }

        // A remote directory has already passed the absolute check above, so it is accepted here
        // without being created or checked on this machine.
        if (remoteDb.equals("true"))
        {
            if (dir.isAbsolute ())
            {
                return true;
            }
            else if (!filename.startsWith("/") &&
                -1 == filename.indexOf(":/") &&
                -1 == filename.indexOf(":\\"))
            {

                Installer.removeProperty(setting);
                setError(setting, Strings.formatString("installer.dirname.not.absolute", filename));
                return false;
            }
            return true;
        }
        dir = new File (filename);
        String existing = Installer.getIfInstantiated ("bbinstaller.basedir.contains.app");
        // When the base dir already holds the application, the directory must already exist.
        // Otherwise a missing directory is created along with any missing parents.
        if (null != existing && existing.equals ("true"))
        {
            if (!dir.exists ())
            {
                return false;
            }
        }
        else
        {
            // Try to create the directory
            if (!dir.exists() && !dir.mkdirs())
            {
                // Reached when the directory is absent and mkdirs reports failure.
                setError(setting, Strings.formatString("installer.unable.to.create.directory", dir.toString()));
                return false;
            }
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
