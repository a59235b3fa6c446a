package blackboard.installer;

import blackboard.installer.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Removes files from previous version.
 *
 */

public class BbCleanup
{

    /**
     * The file containing the paths of directories that are supplied by the
     * client and must be skipped.
     */
    private static final String CLIENT_DIRS = "config/client-dirs.txt";

    /**
     * The file containing the paths of files that are supplied by the client
     * and must be skipped.
     */
    private static final String CLIENT_FILES = "config/client-files.txt";

    /**
     * The file containing the paths of *content system* directories that may be
     * removed on upgrade.
     */
    private static final String REMOVE_CONTENT_DIRS = "config/remove-content-dirs.txt";

    /**
     * The file containing the paths of *content system* files that may be
     * removed on upgrade.
     */
    private static final String REMOVE_CONTENT_FILES = "config/remove-content-files.txt";

    /**
     * The file containing the paths of directories that may be
     * removed on upgrade.
     */
    private static final String REMOVE_DIRS = "config/remove-dirs.txt";

    /**
     * The file containing the paths of files that may be
     * removed on upgrade.
     */
    private static final String REMOVE_FILES = "config/remove-files.txt";

    /**
     * The list of directory paths (relative to the Blackboard directory) to skip
     * when cleaning up the payload directory.
     */
    private static HashSet<String> _skipDirs = new HashSet<>(Arrays.asList(new String[]{
                                "/apps/bbgs",
                                "/apps/collab-server/http/tomcat/work",
                                "/apps/collab-server/http/tomcat/conf/Catalina",
                                "/apps/httpd/conf/certs",
                                "/apps/tomcat/conf/Catalina",
                                "/apps/tomcat/cluster",
                                "/apps/tomcat/logs",
                                "/apps/tomcat/work",
                                "/backups",
                                "/config",
                                "/logs",
                                "/webapps/login/custom" }));

    /**
     * List of file paths (relative to the Blackboard directory) that should be
     * skipped (ignored) when cleaning up the payload directory.
     */
    private static HashSet<String> _skipFiles = new HashSet<>(Arrays.asList(new String[]{
                                "/apps/tomcat/bin/blackboard-tomcat.bat.bb",
                                "/apps/tomcat/bin/InstallTomcat-NT.bat",
                                "/apps/tomcat/bin/UninstallTomcat-NT.bat",
                                "/apps/tomcat/bin/Wrapper.exe",
                                "/apps/tomcat/common/classes/xythos.properties",
                                "/apps/tomcat/common/endorsed/xalan.jar",
                                "/apps/tomcat/common/lib/Wrapper.dll",
                                "/apps/tomcat/common/lib/wrapper.jar",
                                "/apps/tomcat/conf/wrapper.conf",
                                "/apps/tomcat/server/lib/bb-tomcatboot.jar",
                                "/apps/xythos/xythos.properties",
                                "/apps/xythos/xythos.properties.backup" }));

    /**
     * List of content system directory paths (relative to the content system
     * directory) known to no longer go into the payload, and thus removed.
     */
    private static HashSet<String> _removeContentDirs = new HashSet<>();

    /**
     * List of content system file paths (relative to the content system directory)
     * known to no longer go into the payload, and thus removed.
     */
    private static HashSet<String> _removeContentFiles = new HashSet<>();

    /**
     * List of file paths (relative to the Blackboard directory) known to be a
     * directory and no longer go into the payload, and thus removed.
     */
    private static HashSet<String> _removeDirs = new HashSet<>();

    /**
     * List of file paths (relative to the Blackboard directory) known to be a
     * file and no longer go into the payload, and thus removed.
     */
    private static HashSet<String> _removeFiles = new HashSet<>();

    /**
     * The archiver object.
     */
    private Archiver _archiver = null;

    /**
     * The installation directory in absolute form.
     */
    private String _bbDir = null;

    /**
     * The installation directory.
     */
    private File _destination = null;

    /**
     * Indicates whether or not to print informative messages.
     */
    private boolean _verbose = true;

    /**
     * A Set of file names.
     */
    private Set<String> _tomcatCommon = null;

    /**
     * A Set of file names.
     */
    private Set<String> _tomcatEndorsed = null;

    /**
     * A Set of file names.
     */
    private Set<String> _tomcatServer = null;

    /**
     * A Set of file names.
     */
    private Set<String> _tomcatShared = null;

    /**
     * A Set of file names.
     */
    private Set<String> _tomcatConfig = null;

    /**
     * The Pattern for the locales.
     */
    private static final String LOCALE_PATTERN     = "[a-z][a-z]_[A-Z][A-Z]";

    /**
     * The Pattern for the k12 locales.
     */
    private static final String LOCALE_PATTERN_K12 = "[a-z][a-z]_[A-Z][A-Z]_k12";

    /**
     * Constructor.
     *
     * @param archiver
     *            The instance of Archiver.
     * @param rootDir
     *            The root of the installation.
     */
    public BbCleanup(Archiver archiver, File rootDir)
    {
        _archiver    = archiver;
        _destination = rootDir;

        // Forward slashes let the later prefix checks compare against paths that were normalized
        // the same way.
        _bbDir = _destination.getAbsolutePath().replace('\\', '/');

        // These sets are read once from the archive. isSafeToRemove uses them to keep jars that
        // the tomcat classpath files still name.
        _tomcatCommon   = readTomcatClasspath("common");
        _tomcatEndorsed = readTomcatClasspath("endorsed");
        _tomcatServer   = readTomcatClasspath("server");
        _tomcatShared   = readTomcatClasspath("shared");
        _tomcatConfig   = getTomcatBbFiles();

        String sharedDir = Installer.getIfInstantiated("bbconfig.base.shared.dir");
        String baseDir   = Installer.getIfInstantiated("bbconfig.basedir");

        // The shared directory is skipped only when it lies under the base directory, and it is
        // stored relative to it. For example, base "/opt/bb" and shared "/opt/bb/content" add
        // "/content".
        if( null != sharedDir && null != baseDir )
        {
            if( sharedDir.startsWith(baseDir) )
                _skipDirs.add(sharedDir.substring(baseDir.length()));
        }

        // Client lists are optional, so a missing or unreadable file is ignored without a warning.
        // The sets are static, so names added here stay for later instances as well.
        getNamesFromFile(_skipDirs, CLIENT_DIRS, false);
        getNamesFromFile(_skipFiles, CLIENT_FILES, false);

        // Get lists of obsolete content system and Blackboard files.
        getObsoleteNamesFromFile(_removeContentDirs, REMOVE_CONTENT_DIRS);
        // Each obsolete list is extracted from the archive before it is read. A missing list is
        // logged as a warning and leaves its set empty.
        getObsoleteNamesFromFile(_removeContentFiles, REMOVE_CONTENT_FILES);
        getObsoleteNamesFromFile(_removeDirs, REMOVE_DIRS);
        getObsoleteNamesFromFile(_removeFiles, REMOVE_FILES);
    }

    /**
     * @param installDir
     *            The installation directory to clean.
     * @exception IOException
     *                Thrown if a backup file cannot be created.
     */
    public void clean(String installDir) throws IOException
    {
        // Content files and listed obsolete files are handled before the full tree walk. By the
        // time the walk runs, files removed in these steps are no longer on disk.
        cleanContentFiles(installDir, false);
        cleanObsoleteFiles(installDir, false);
        clean(new File(_bbDir), installDir, false);
    }

    /**
     * @param installDir
     *            The installation directory to report on.
     * @exception IOException
     *                Thrown if a backup file cannot be created.
     */
    public void report(String installDir) throws IOException
    {
        // This follows the same steps as clean with reportOnly set, so files are only logged and
        // not moved or deleted.
        cleanContentFiles(installDir, true);
        cleanObsoleteFiles(installDir, true);
        clean(new File(_bbDir), installDir, true);
    }

    /**
     * Sets the verbose flag.
     *
     * @param verbose
     *            true: print informative messages; false otherwise.
     */
    private void setVerbose(boolean verbose)
    {
        _verbose = verbose;
    }

    /**
     * Removes the locale images, images, and WEB-INF directories under
     * content/shared.
     *
     * @param installDir
     *            The installation directory to clean.
     * @param reportOnly
     *            Indicates whether to report on removals or actually perform
     *            the removal.
     * @exception IOException
     *                Thrown if a backup file cannot be created.
     */
    protected void cleanContentFiles(String installDir, boolean reportOnly)
        throws IOException
    {
        if( null == installDir )
            return;

        // Appserver-only installs have no content system to clean.
        if (Installer.getInstallType().isAppserverOnly())
            return;

        String sharedDir = Installer.getIfInstantiated("bbconfig.base.shared.dir");

        if( null == sharedDir )
            return;

        Logger       logger  = Installer.logger();
        List<String> locales = new Vector<>();

        // Get a list of all locales in the archive.
        String localeDir  = "content/locale";

        try
        {
            // Determine the list of locales supplied by the payload.
            for( String dir : _archiver.list(localeDir, false) )
            {
                // Get the directory name (which should be a locale name).
                String dirName = dir.substring(localeDir.length() + 1);

                if( dirName.contains("/")  )
                    // We have a sub directory, whose name ends in /.
                    // Cut off the part after the last /.
                    dirName = dirName.substring(0, dirName.lastIndexOf('/'));

                // Make sure we only have one instance of a locale.
                if( !locales.contains(dirName) )
                    if( dirName.matches(LOCALE_PATTERN) || dirName.matches(LOCALE_PATTERN_K12) )
                        locales.add(dirName);
            }
        }
        catch( IOException ioe )
        {
            // A missing locale directory only leaves the locale list empty. The images and WEB-INF
            // directories below are still cleaned.
            logger.debug(Strings.formatString("installer.archive.directory.not.found",localeDir));
        }

        // Locale files are not printed out.
        setVerbose(false);

        // Using the shared directory as the base makes destRelative, the skip lists and the
        // "payload" lookups in clean relative to the shared directory, not to the Blackboard
        // directory.
        File baseDir  = new File(sharedDir);

        for( String dir : locales )
            // Each locale images.
            clean(baseDir, sharedDir + "/locale/" + dir + "/images", reportOnly);

        // And now the two other directories.
        // Only care about obsolete files within images and WEB-INF, and nested subdirectories
        clean(baseDir, sharedDir + "/images", reportOnly);
        clean(baseDir, sharedDir + "/WEB-INF", reportOnly);

        // Print informative messages again.
        setVerbose(true);
    }

    /**
     * Removes any obsolete Blackboard files and directories.
     *
     * @param installDir
     *            The installation directory to clean.
     * @param reportOnly
     *            Indicates whether to report on removals or actually perform
     *            the removal.
     */
    protected void cleanObsoleteFiles(String installDir, boolean reportOnly)
    {
        if( null == installDir )
            return;

        Logger logger = Installer.logger();

        // A prefix test: cleaning proceeds only when installDir starts with the Blackboard
        // directory.
        if( 0 != installDir.replace('\\', '/').indexOf(_bbDir) )
        {
            logger.warning(Strings.formatString(
                        "installer.refuse.to.remove.non.bb.dir",installDir));
            return;
        }

        String sharedDir = Installer.getIfInstantiated("bbconfig.base.shared.dir");

        // Content system entries are skipped for appserver-only installs and when no shared
        // directory is configured.
        if ((null != sharedDir) && (!Installer.getInstallType().isAppserverOnly()))
        {
            // Remove obsolete files and directories from the *content system* directory.
            cleanObsoleteFiles(_removeContentFiles, sharedDir,
                               "installer.remove.obsolete.file", reportOnly);
            cleanObsoleteFiles(_removeContentDirs, sharedDir,
                               "installer.remove.obsolete.dir", reportOnly);
        }

        // Remove obsolete files and directories from the *main* installation
        // directory.
        cleanObsoleteFiles(_removeFiles, _bbDir, "installer.remove.obsolete.file",
                reportOnly);
        cleanObsoleteFiles(_removeDirs, _bbDir, "installer.remove.obsolete.dir",
                reportOnly);
    }

    /**
     * Removes the obsolete files.
     *
     * @param set
     *            The set of file names.
     * @param destName
     *            The root directory.
     * @param msgObsolete
     *            The message key for the install log.
     * @param reportOnly
     *            Indicates whether to report on removals or actually perform
     *            the removal.
     */
    private void cleanObsoleteFiles(HashSet<String> set, String destName,
                                    String msgObsolete, boolean reportOnly)
    {
        Logger  logger  = Installer.logger();
        File    destDir = new File(destName);

        for( String fileName : set )
        {
            File file = new File(destDir, fileName);

            if( file.exists() )
            {
                // PerlEx paths are still removed, but they are not logged.
                if(    _verbose
                    && !isPerlExFile(file)
                  )
                    logger.info(Strings.formatString(msgObsolete,fileName));

                if( !reportOnly )
                {
                    // Directories are removed with their contents, and files are removed one by
                    // one. A listed name that no longer exists is ignored.
                    if( file.isDirectory() )
                        SystemUtil.removeDirectory(file, false);
                    else
                        SystemUtil.removeFile(file);
                }
            }
        }
    }

    /**
     * @param baseDir
     *            The root directory of the payload.
     * @param dest
     *            The directory to clean.
     * @param reportOnly
     *            Indicates whether to report on removals or actually perform
     *            the removal.
     * @exception IOException
     *                Thrown if a backup file cannot be created.
     */
    protected void clean(File baseDir, String dest, boolean reportOnly)
        throws IOException
    {
        if( null == dest )
            return;

        Logger logger   = Installer.logger();
        String baseName = baseDir.toString().replace('\\', '/');

        // Replace all backslashes with slashes.
        dest = dest.replace('\\', '/');

        // A prefix test: nothing outside baseDir is walked.
        if( 0 != dest.indexOf(baseName) )
        {
            logger.warning(Strings.formatString("installer.refuse.to.remove.non.bb.dir",dest));
            return;
        }

        // The directory skip list is relative to the Blackboard directory.
        String destRelative = dest.substring(baseName.length());

        if( _skipDirs.contains(destRelative) )
        {
            logger.debug("Skipping " + destRelative);
            return;
        }

        Set<String>   files = _archiver.getEntries();
        File          dir   = new File(dest);
        // list() returns null when dest is not a readable directory, and such a dest is left
        // alone.
        String[]      list  = dir.list();

        if( null == list )
            return;

        for( int i = 0; i < list.length; i++ )
        {
            String entry = list[i];
            File   f     = new File(dest, entry);

            if( f.isDirectory() )
            {
                // Content system and database directories are not descended into, so nothing below
                // them is ever moved.
                if( isContentSystemDir(f) || isDatabaseDir(f) )
                    logger.debug(Strings.formatString(
                                    "installer.skipping",destRelative + "/" + entry));
                else
                    clean(baseDir, dest + "/" + entry, reportOnly);
            }
            else
                if( !files.contains("payload" + destRelative + "/" + entry) )
                {
                    if( !_skipFiles.contains(destRelative + "/" + entry) )
                    {
                        if( isSafeToRemove(f) )
                        {
                            // Template, tomcat config and PerlEx files are still moved, but not
                            // logged.
                            if(    _verbose
                                && !isTemplateFile(f)
                                && !isTomcatConfigFile(f)
                                && !isPerlExFile(f)
                              )
                                logger.info(Strings.formatString("installer.remove.obsolete.file",
                                                destRelative + "/" + entry));

                            // Obsolete files are moved into the backup through the archiver, not
                            // deleted. A failed move aborts the whole clean with an IOException,
                            // so entries later in this directory and later in the walk are left
                            // untouched.
                            if( !reportOnly )
                                if( !_archiver.moveToBackup(baseDir, destRelative + "/" + entry) )
                                    throw new IOException(Strings.formatString(
                                            "installer.cannot.create.backup.file",
                                            destRelative + "/" + entry));
                        }
                    }
                    else
                        logger.debug(Strings.formatString(
                                        "installer.skipping",destRelative + "/" + entry));
                }
        }

        // A report changes nothing, so only a clean removes an empty directory. File.delete only
        // succeeds on an empty directory, so a directory that still holds kept files is never
        // removed here.
        if( !reportOnly && 0 == dir.list().length )
        {
            logger.debug(Strings.formatString("installer.empty.directory",dir));
            dir.delete();
        }
    }

    /**
     * Reads lines from the file, <code>filename</code>, and add each line to the
     * given list.
     *
     * @param list
     *            The list of file names.
     * @param filename
     *            The file name.
     * @param hasToExist
     *            Whether a missing or unreadable file is logged as a warning.
     */
    protected void getNamesFromFile(HashSet<String> list, String filename,
                                    boolean hasToExist)
    {
        // The names file is read relative to the installation directory, which is where
        // getObsoleteNamesFromFile extracts the lists.
        File        file = new File(_destination, filename);
        InputStream in   = null;

        try
        {
            in = new BufferedInputStream(new FileInputStream(file));

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String         line   = "";

            while( reader.ready() && null != line )
            {
                line = reader.readLine();

                // Skip blank lines and those beginning with the comment
                // string.
                if( ! (   line.equals("")
                        || line.startsWith("#")
                      )
                  )
                    // Replace all backslashes with slashes.
                    list.add(line.replace('\\', '/'));
            }
        }
        catch( FileNotFoundException fnfe )
        {
            // A missing file is silent unless hasToExist is true.
            if( hasToExist )
                Installer.logger().warning(Strings.formatString("installer.file.not.found", filename));
        }
        catch( IOException ioe )
        {
            if( hasToExist )
                Installer.logger().warning(Strings.formatString("installer.cannot.read.from.file", filename));
        }
        finally
        {
            if( null != in )
            {
                // Close the file.
                try
                {
                    in.close();
                }
                catch( IOException ioe )
                {
                   // Ignored.
                }
            }
        }
    }

    /**
     * Returns whether or not it is "safe" to remove the given file from the
     * payload directory.
     *
     * @param file
     *            The file to be tested
     * @return <code>true</code> if the file is not a database file, a
     *         template file, or a file within the search path of the installed
     *         tomcat that is currently being used; <code>false</code> otherwise.
     */
    protected boolean isSafeToRemove(File file)
    {
        String pathname = file.getAbsolutePath();

        // Database files (.dbf, .ldf, .mdf, in any case) are never removed.
        if(    pathname.toLowerCase().endsWith(".dbf")
            || pathname.toLowerCase().endsWith(".ldf")
            || pathname.toLowerCase().endsWith(".mdf")
          )
        {
            Installer.logger().warning(Strings.formatString(
                    "installer.attempt.remove.database.file",pathname));
            return false;
        }

        // Don't back up any template files to the archive.
        File f = new File(pathname + ".template");

        // A file with a ".template" sibling is kept and not backed up.
        if( f.exists() )
            return false;

        f = new File(pathname + ".bb");

        // When a ".bb" sibling exists, the answer comes from the ".bb" file instead. That file's
        // own ".template" and ".bb" siblings are checked in turn.
        if( f.exists() )
            return isSafeToRemove(f);

        pathname = pathname.replace(File.separatorChar, '/');

        String filename = file.getName();

        // Only a file named directly under the lib directory is protected, and only when "/" plus
        // its name was read from the matching classpath file. For example,
        // ".../common/lib/foo.jar" is kept if "/foo.jar" is in _tomcatCommon.
        if( pathname.startsWith(_bbDir + "/apps/tomcat/common/lib/" + filename) )
        {
            if( _tomcatCommon.contains("/" + filename) )
                return false;
        }
        else
            if(    pathname.startsWith(_bbDir + "/apps/tomcat/endorsed/lib/" + filename)
                || pathname.startsWith(_bbDir + "/apps/tomcat/common/endorsed/" + filename)
              )
            {
                if( _tomcatEndorsed.contains("/" + filename) )
                    return false;
            }
            else
                if( pathname.startsWith(_bbDir + "/apps/tomcat/server/lib/" + filename) )
                {
                    if( _tomcatServer.contains("/" + filename) )
                        return false;
                }
                else
                    if( pathname.startsWith(_bbDir + "/apps/tomcat/shared/lib/" + filename) )
                    {
                        if( _tomcatShared.contains("/" + filename) )
                            return false;
                    }

        return true;
    }

    /**
     * Returns whether or not a file with ".bb" appended is in the filesystem.
     *
     * @param file
     *            The file that has been installed.
     * @return true if a file containing ".bb" appended is found; false otherwise.
     */
    protected boolean isTemplateFile(File file)
    {
        String pathname = file.getAbsolutePath();

        // Check to see if a file with ".bb" appended appears in the
        // filesystem.
        File f = new File(pathname + ".bb");

        return f.exists();
    }

    /**
     * Returns whether or not the given file is a file "within" the tomcat
     * directory that is supplied by the tomcat configuration in the payload.
     *
     * @param file
     *            The file that has been installed.
     * @return true if a file installed to the suggested place; false otherwise.
     */
    protected boolean isTomcatConfigFile(File file)
    {
        String pathname = file.toString().replace('\\', '/');

        // If the file is somewhere within the tomcat directory ...
        String substr = _bbDir + "/apps/tomcat/";

        int i = pathname.indexOf(substr);
        if( -1 == i )
            return false;

        // For example, "/opt/bb/apps/tomcat/conf/server.xml" becomes
        // "/config/tomcat/conf/server.xml". This matches the archive entries under
        // payload/config/tomcat with "payload" stripped.
        String configFile = "/config/tomcat/" + pathname.substring(substr.length());

        return _tomcatConfig.contains(configFile);
    }

    /**
     * Returns whether or not the given file name contains one of the PerlEx
     * directories.
     *
     * @param file
     *            The file that has been installed.
     * @return <code>true</code> if the file name contains one of the PerlEx
     *         directories; <code>false</code> otherwise.
     */
    protected boolean isPerlExFile(File file)
    {
        String pathname = file.getAbsolutePath();

        return    pathname.contains("\\PerlEx\\")
               || pathname.contains("/PerlEx/");
    }

    /**
     * @return A set of the templated blackboard file names.
     */
    protected Set<String> getTomcatBbFiles()
    {
        Set<String> files = new HashSet<>();

        String       dir   = "payload/config/tomcat/common";
        List<String> list  = getTomcatBbFiles(dir, "payload");

        // For example, "payload/config/tomcat/conf/server.xml" is stored as
        // "/config/tomcat/conf/server.xml".
        for( String entry : list )
            files.add(entry.substring("payload".length()));

        dir  = "payload/config/tomcat/conf";
        list = getTomcatBbFiles(dir, "payload");

        for( String entry : list )
            files.add(entry.substring("payload".length()));

        return files;
    }

    /**
     * @param dir
     *            The source directory containing all blackboard templated
     *            files.
     * @param prefix
     *            The desired prefix of each such file.
     * @return A list of the templated blackboard file names.
     */
    protected List<String> getTomcatBbFiles(String dir, String prefix)
    {
        List<String> files = new LinkedList<>();

        try
        {
            // On failure the empty list is returned, so no file in that directory counts as tomcat
            // config.
            files = _archiver.list(dir, true);
        }
        catch( IOException ioe )
        {
            Installer.logger().error(Strings.formatString("installer.archive.directory.not.found",dir));
            Installer.logger().error(ioe);
        }

        return files;
    }

    /**
     * Reads all the files *name.classpath.bb found under the directory
     * "payload/config/tomcat/classpath" in the archive and adds them to a set.
     *
     * @param name
     *            part of the file name.
     * @return A Set of file names.
     */
    private Set<String> readTomcatClasspath(String name)
    {
        HashSet<String> jars  = new HashSet<>();
        String          dir   = "payload/config/tomcat/classpath";
        List<String>    files = null;

        try
        {
            files = _archiver.list(dir, false);
        }
        catch( IOException e )
        {
            Installer.logger().error(Strings.formatString("installer.archive.directory.not.found",dir));
            Installer.logger().error(e);
        }

        // If the directory cannot be listed, the set stays empty, and no tomcat lib file is
        // protected by it.
        if( null == files )
            return jars;

        for( String file : files )
        {
            // Any entry whose name ends with this suffix counts. For name "common", both
            // "common.classpath.bb" and any longer name ending in it are read.
            if( file.endsWith(name + ".classpath.bb") )
                jars.addAll(readTomcatClasspath(_archiver.getEntry(file)));
        }

        return jars;
    }

    /**
     * Reads all the file names contained in the given entry in the archive and
     * adds them to a set.
     *
     * @param entry
     *            The entry in the archive.
     * @return A Set of file names.
     */
    private Set<String> readTomcatClasspath(ZipEntry entry)
    {
        HashSet<String> jars = new HashSet<>();
        InputStream     in   = null;

        try
        {
            in = _archiver.getInputStream(entry);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String         line   = "";

            while( reader.ready() && null != line )
            {
                line = reader.readLine();

                if( line.equals("") )
                    continue;

                int i = line.lastIndexOf('/');

                // Keep only the last path part, including its leading slash.
                if( -1 != i )
                    line = line.substring(i);

                jars.add(line);
            }
        }
        catch( FileNotFoundException fnfe )
        {
            Installer.logger().warning(Strings.formatString(
                    "installer.file.not.found", entry.getName()));
        }
        catch( IOException ioe )
        {
            Installer.logger().warning(Strings.formatString(
                    "installer.cannot.read.from.file", entry.getName()));
        }
        finally
        {
            if( null != in )
            {
                // Close the file.
                try
                {
                    in.close();
                }
                catch( IOException ioe )
                {
                   // Ignored.
                }
            }
        }

        return jars;
    }

    /**
     * Content system directories that represent the repository are not
     * cleaned.  This method identifies them.
     *
     * @param file A potential content system directory.
     * @return TRUE if the file matches that of one of the content system directories; false otherwise.
     */
    private boolean isContentSystemDir(File file)
    {
        // Don't even consider these dirs.
        String pathname = file.getAbsolutePath();

        // Unset properties come back as null, and pathStartsWith then returns false. This is a
        // plain prefix test, so "/data/courses2" also matches "/data/courses".
        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.cs.external.data.courses")) )
            return true;

        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.cs.external.data.inst")) )
            return true;

        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.cs.external.data.library")) )
            return true;

        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.cs.external.data.orgs")) )
            return true;

        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.cs.external.data.users")) )
            return true;

        return false;
    }

    /**
     * Database directories cannot be moved.  This method precludes them from
     * being moved.
     *
     * @param file A potential database directory.
     * @return TRUE if the file matches that of one of the database directories; false otherwise.
     */
    private boolean isDatabaseDir(File file)
    {
        // Don't even consider these dirs.
        String pathname = file.getAbsolutePath();

        // Database directories are matched by the same prefix rule as the content system
        // directories.
        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.database.bbadmin.db.datadir")) )
            return true;

        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.database.bbadmin.db.mssql.logdir.win")) )
            return true;

        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.database.bbadmin.db.oracle.indexdir")) )
            return true;

        if( pathStartsWith(pathname, Installer.getIfInstantiated("bbconfig.database.bbadmin.db.datadir.win")) )
            return true;

        return false;
    }

    /**
     * Extracts a file with a given name from the archive and gets the list of
     * obsolete files or directories from that file.
     *
     * @param set Holds the list of files that are obsolete.
     * @param filename Name of the file containing (from the archive) a list of files that have become obsolete.
     */
    private void getObsoleteNamesFromFile(HashSet<String> set, String filename)
    {
        Logger logger = Installer.logger();

        try
        {
            // Extracting into the Blackboard directory under the same relative name lets
            // getNamesFromFile find the list there. hasToExist is true, so a missing list is
            // warned about.
            ZipEntry entry = _archiver.findEntry("payload/" + filename);

            // Extract the file from the archive.
            _archiver.extractEntry(entry, new File(_bbDir), filename);

            getNamesFromFile(set, filename, true);
        }
        catch( IOException ioe )
        {
            // Operation failed.
            logger.warning(Strings.formatString("installer.cannot.extract.file", filename));
        }
    }

    /**
     * A safe way to determine whether one pathname starts with another, even if
     * the values are null.
     *
     * @param path1 Base pathname.
     * @param path2 Partial pathname.
     * @return TRUE if path1 starts with path2, or if both are null.
     */
    private boolean pathStartsWith(String path1, String path2)
    {
        // Only two nulls match. One null on either side gives false.
        if( null == path1 && null == path2 )
            // Two null paths are considered equal.
            return true;

        if( null != path1 && null != path2 )
        {
            // Convert to Unix pathnames.
            path1 = path1.replace(File.separatorChar, '/');
            path2 = path2.replace(File.separatorChar, '/');

            // The comparison is case-insensitive on Windows and
            // case-sensitive on other systems.
            if( Properties.osIsWindows() )
            {
                path1 = path1.toLowerCase();
                path2 = path2.toLowerCase();
            }

           if( path1.startsWith(path2) )
               return true;
        }

        return false;
    }

} /* EOF */
