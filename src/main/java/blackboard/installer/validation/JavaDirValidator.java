/*
 * Validates bbconfig.java.home. The value must be an absolute path to an existing directory, and
 * it is stored normalized with forward slashes along with its .win form. Its bin/java launcher
 * must report a version of at least REQUIRED_JAVA_VERSION. getJavaVersion runs the launcher with
 * -version and takes the quoted version text out of its output.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;
import blackboard.installer.logging.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class JavaDirValidator
    extends Validator
{
    private static final String REQUIRED_JAVA_VERSION = "1.5";

    private static final List<String> _properties = Arrays.asList(new String[] {
        "bbconfig.java.home"
    });

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#validate(java.lang.String)
     */
    public boolean validate(String setting)
    {
        Logger logger = Installer.logger();
        if (setting.equals ("bbconfig.java.home"))
        {
            String filename = Installer.getIfInstantiated(setting);
            if (isEmptyPropertyValue(filename))
            {
                setEmptyPropertyError(setting);
                return false;
            }

            // Get absolute pathname of java home dir
            File dir = new File(filename);
            // A relative path is rejected, and the property is removed along with setting the
            // error.
            if (!dir.isAbsolute())
            {
                Installer.removeProperty(setting);
                setError(setting, Strings.formatString("installer.dirname.not.absolute", filename));
                return false;
            }
            filename = Properties.getFullPath(filename);
            filename = Properties.normalizePathname(filename);
            // Forward slashes are used on every OS, e.g. "C:\java" becomes "C:/java".
            filename = filename.replace('\\', '/');

            // Stored before the existence check, so a path that does not exist is still saved in
            // normalized form.
            Installer.setProperty("bbconfig.java.home", filename);
            Installer.setter().determineAndSet("bbconfig.java.home.win");

            File basedir = new File(filename);
            if (!basedir.exists())
            {
                setError(setting, Strings.formatString ("installer.javahome.not.found", filename));
                return false;
            }

            // The launcher name gets the platform's executable extension from EXEC_EXT.
            File javaExe = new File(basedir, "bin" + File.separator + "java" + Properties.EXEC_EXT());
            String version = getJavaVersion(javaExe);
            // A missing launcher or unreadable version output is reported as java home not found.
            if (null == version)
            {
                setError(setting, Strings.formatString ("installer.javahome.not.found", filename));
                return false;
            }

            // A compareVersions result of zero or more against "1.5" passes; a negative one is
            // reported as the wrong version.
            if (VersionValidator.compareVersions(version, REQUIRED_JAVA_VERSION) >= 0)
            {
                return true;
            }
            else
            {
                setError(setting, Strings.formatString("installer.java.incorrect.version", basedir.toString()));
                return false;
            }
        }
        logger.warning(Strings.formatString("installer.validate.unknown.property", setting));
        return true;
    }

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#properties()
     */
    public List<String> properties()
    {
        return _properties;
    }

    public String getJavaVersion(File javaExe)
    {
        // The version follows this phrase in both "java version" and "openjdk version" output.
        // Output that does not contain it yields null, which the caller reports as java home not
        // found.
        final String MATCH = " version \"";
        if (!javaExe.exists())
        {
            return null;
        }
        String version = null;
        StringBuffer buf = null;
        try
        {
            // Runs the launcher with -version; its output is searched for the quoted version.
            buf = SystemUtil.runCommand(new String[] {javaExe.toString(), "-version"}, true);
            int i = buf.indexOf(MATCH);
            if (-1 != i)
            {
                // E.g. for output java version "1.6.0_20", i moves to the first digit and j finds
                // the closing quote, extracting 1.6.0_20.
                i += MATCH.length();
                int j = buf.indexOf("\"", i);
                if (-1 != j)
                {
                    version = buf.substring(i, j);
                }
            }
        }
        catch (Exception e)
        {
            // If the launcher cannot be run, the error and any captured output are logged, the
            // version error is set, and null is returned, so the caller also sets the not-found
            // error.
            Installer.logger().error(e);
            if (null != buf)
            {
                Installer.logger().error(buf.toString());
            }
            setError("bbconfig.java.home", Strings.formatString("installer.java.incorrect.version", javaExe.toString()));
            return null;
        }
        if (null == version)
        {
            return null;
        }
        return version.replace('_','.');
    }
}
