package blackboard.installer;

import blackboard.installer.logging.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The archiver is responsible for reading the Java Archive (JAR) that contains
 * the installer and the files to install.
 * 
 * The archiver provides access to the contents of the JAR.
 */



public class Archiver extends ZipFile {
    /**
     * Directory name from which product files are extracted.
     */
    public static final String      CONTENT             = "content";
    /**
     * Directory name in which product subdirs and files are located.
     */
    public static final String      PAYLOAD             = "payload";
    /**
     * The directory into which files are extracted.
     */
    private static File             _destination        = null;
    /**
     * The directory used to backup files replaced during an overwrite.
     */
    private File                    _backupDir          = null;
    /**
     * List of entries in this archive.
     */
    private HashSet<String>         _entries            = null;

    /**
     * Locate the jar containing this class and open it.
     */
    public static Archiver getArchiver() throws InstantiationException, IOException {
        // The class file is looked up as a resource so that its URL reveals the archive that holds
        // it, for example "jar:file:/opt/inst.jar!/blackboard/installer/Archiver.class".
        String cname = Archiver.class.getName();
        URL url = ClassLoader.getSystemResource(cname.replace('.', '/') + ".class");
        if (null == url) {
            throw new InstantiationException(Strings.getString("installer.archive.not.found"));
        }
        String filename = url.toString();
        // The text between "jar:file:" (9 characters) and "!/" is the archive path, so the example
        // above gives "/opt/inst.jar".
        int from = "jar:file:".length();
        int to = filename.indexOf("!/");
        if (from > -1 && to > -1 && from < to) {
            filename = filename.substring(from, to);
            return new Archiver(filename);
        }
        // A URL without "!/", such as one for a class loaded from a plain directory, gives null
        // rather than an exception, so callers must check for null.
        return null;
    }

    /**
     * Open the specified file in read-only mode.
     */
    public Archiver(String filename) throws IOException {
        super(deEscape(filename));
    }

    /**
     * Locates URLs encoding spaces and replaces these with spaces.
     * @param filename
     *            name of the file to process.
     * @return a string in which space escapes are replaced with spaces.
     */
    public static String deEscape(String filename) {
        // Only escaped spaces are decoded; any other percent escape stays in the name passed to
        // ZipFile.
        filename = filename.replaceAll("%20", " ");
        return filename;
    }

    /**
     * Remove stale data files from the previous deployment.
     */
    public void clean(String destination) throws IOException {
        if (isLiteInstaller()) {
            Installer.logger().info(Strings.getString("installer.lite.installer.no.cleanup"));
            return;
        }

        // _destination is static, so every Archiver shares it; backups made later in extractEntry
        // resolve files against this value.
        _destination = new File(destination);
        BbCleanup cleaner = new BbCleanup(this, _destination);
        cleaner.clean(destination);
    }

    /**
     * Report files to remove.
     */
    public void report(String destination) throws IOException {
        if (isLiteInstaller()) {
            Installer.logger().info(Strings.getString("installer.lite.installer.no.filereport"));
            return;
        }

        _destination = new File(destination);
        BbCleanup cleaner = new BbCleanup(this, _destination);
        cleaner.report(destination);
    }

    public boolean isLiteInstaller() {
        try {
            Properties props = Installer.archiver().readProperties("os-level.properties");
            // Only a value equal to "true", ignoring case, marks a lite installer; a missing key
            // or any other value means a full installer.
            String isLite = props.getIfInstantiated("installer.lite");
            if (null == isLite) {
                return false;
            } else if (isLite.toLowerCase().equals("true")) {
                return true;
            }
            return false;
        } catch (IOException e) {
            // no os-level.properties in the archive? not lite:
            return false;
        }
    }

    /**
     * Retrieves and returns a set of the entries from this archive.
     * 
     * @return the unique set of entries from this archive.
     */
    protected Set<String> getEntries() {
        // The entry names are read once and cached; later changes to the archive are not seen.
        if (null != _entries) return _entries;

        // make a new Enumeration for the archive
        Enumeration<? extends ZipEntry> list = entries();

        // make a new HashSet to hold the entries:
        _entries = new HashSet<String>(size());

        // add each entry to the set:
        for (int i = 0; i < size(); i++) {
            // The loop runs size() times and takes one element per pass, so the enumeration must
            // yield exactly size() entries.
            ZipEntry entry = list.nextElement();
            String pathname = entry.getName();
            _entries.add(pathname);
        }
        return _entries;
    }

    /**
     * Extract files from the archive.
     * 
     * @param prefix
     *            directory in the archive containing files to extract.
     * @param destination
     *            the directory into which files are extracted.
     */
    public void extract(String prefix, String destination) throws IOException {
        // This sets the shared _destination before any file is extracted, so backups of replaced
        // files go under this directory.
        _destination = new File(destination);

        Logger logger = Installer.logger();
        try {
            // The progress total comes from countFiles, which applies the same directory and
            // prefix filter as the loop below, so the count j ends at that total.
            logger.startProgress(countFiles(prefix), Strings.formatString("installer.extracting.from", prefix));

            // Extract the files
            Enumeration<? extends ZipEntry> list = entries();
            int j = 0;
            for (int i = 0; i < size(); i++) {
                ZipEntry entry = list.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String pathname = entry.getName();
                // The trailing "/" keeps a prefix such as "content" from matching "contentX/...";
                // "payload/lib/a.jar" with prefix "payload" is written as "lib/a.jar".
                if (pathname.startsWith(prefix + "/")) {
                    // this is a file that we should extract:
                    pathname = pathname.substring(prefix.length() + 1);
                    j++;
                    logger.setProgress(j, pathname);
                    extractEntry(entry, _destination, pathname);
                }
            }
            logger.stopProgress();
        } catch (IOException e) {
            // Progress is stopped on failure too, and the exception is then passed on unchanged.
            logger.stopProgress();
            throw e;
        }
    }

    /**
     * Retrieves the number of files that will be extracted from the archive
     * located under {@code prefix}.
     * 
     * @return number of files to extract.
     */
    private int countFiles(String prefix) {
        int count = 0;

        // Count the files
        Enumeration<? extends ZipEntry> list = entries();
        for (int i = 0; i < size(); i++) {
            ZipEntry entry = list.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String pathname = entry.getName();
            if (pathname.startsWith(prefix + "/")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true if the contents of {@code outFile} should be overwritten
     * with the contents of the {@code entry} in the zipped archive.
     * 
     * The file is overwritten if the content differs from the contents in the
     * archive.
     * 
     * @param entry
     *            the entry in the archive.
     * @param outFile
     *            the path to the local file.
     * @param archiveTime
     *            time the entry was modified in the archive.
     */
    protected boolean overwriteExistingFile(ZipEntry entry, File outFile, Date archiveTime) {
        // if the sizes are different, then the content is different:
        Long archiveLen = entry.getSize();
        Long outLen = outFile.length();
        // A size that differs means the content differs; a size ZipEntry does not know (-1) never
        // matches a file length, so such entries are always rewritten.
        if (!outLen.equals(archiveLen)) {
            return true;
        }

        // The local file already exists, and is the same size as the
        // one in the archive, so compare CRCs: read the local file
        // through a checksum stream and compare the result with the
        // CRC stored for the entry.
        FileChannel in = null;
        try {
            Checksum crc = new CRC32();
            in = new FileInputStream(outFile).getChannel();
            // Only the checksum matters: the buffer is cleared after every chunk of up to 65535
            // bytes, so memory stays bounded whatever the file size.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(SystemUtil.TRANSFER_SIZE);
            WritableByteChannel out = Channels.newChannel(new CheckedOutputStream(baos, crc));
            int read = 0;
            long entrySize = entry.getSize();
            while (read < entrySize) {
                // transferTo reads from the absolute offset read, so each pass continues where the
                // previous one ended; the total equals the file length because the sizes matched
                // above.
                read += in.transferTo(read, SystemUtil.TRANSFER_SIZE, out);
                baos.reset();
            }
            in.close();
            if (crc.getValue() != entry.getCrc()) {
                // there is a difference, so replace the file;
            	return true;
            }

            // The contents are the same.
            Date existTime = new Date(outFile.lastModified());
            // bring an older local time stamp up to the archive's time:
            if (existTime.before(archiveTime)) {
                // Identical content is kept, and only an older local time is moved forward to the
                // archive time; a newer local time is left as it is.
                outFile.setLastModified(archiveTime.getTime());
            }
            return false;
        } catch (IOException e) {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    ; // do nothing
                }
            }
            // overwrite the file if there was an error.
            return true;
        }

    }

    /**
     * Read a properties file from the archive.
     * 
     * @param file
     *            the properties file.
     * @return a Properties hash containing the contents of the properties file.
     */
    public Properties readProperties(String file) throws IOException {
        ZipEntry entry = findEntry(file);
        Properties props = new Properties();
        try (InputStream in = new BufferedInputStream(getInputStream(entry))) {
            props.load(in);
        }
        return props;
    }

    /**
     * Extract the named file from the archive.
     * 
     * @param src
     *            path to the entry in the archive.
     * @param dest
     *            the directory under which the entry is written, keeping its
     *            archive path.
     */
    public void extractFile(String src, String dest) throws IOException {
        ZipEntry entry = findEntry(src);
        // The entry keeps its archive path under dest, so src "conf/a.properties" with dest "/tmp"
        // is written to "/tmp/conf/a.properties".
        extractEntry(entry, new File(dest), src);
    }

    /**
     * Locate the specified file entry in the archive, if it exists.
     * 
     * @param name
     *            the entry to locate. This must be a file.
     * @return the entry in the archive, or an IOException is thrown.
     * @exception IOException
     *                if the entry is not found or is a directory.
     */
    public ZipEntry findEntry(String name) throws IOException {
        ZipEntry entry = getEntry(name);
        if (null == entry) {
            throw new IOException(Strings.formatString("installer.file.not.found.in.archive", name));
        } else if (entry.isDirectory()) {
            throw new IOException(Strings.formatString("installer.unexpected.dir", entry.getName()));
        }
        return entry;
    }

    /**
     * Find the entry for the specified directory.
     * 
     * @param dir
     *            the name of the directory to locate.
     * @param recursive
     *            if {@code true}, then recursively return files in lower-level
     *            subdirectories.
     * @return the list of files in the directory.
     * @exception IOException
     *                if the directory is not in the archive.
     */
    public List<String> list(String dir, boolean recursive) throws IOException {
        ZipEntry entry = getEntry(dir);
        if (null == entry) {
            throw new IOException(Strings.formatString("installer.dir.not.found.in.archive", dir));
        }

        // fully qualified name of the directory in the archive:
        dir = entry.getName().endsWith("/") ? entry.getName() : entry.getName() + "/";

        // the list for the selected files:
        Vector<String> contents = new Vector<String>();

        // make sure the entries have been initialized:
        if (null == _entries) {
            getEntries();
        }

        // Recursive mode returns every name under dir at any depth, including the directory's own
        // entry when the archive has one.
        if (recursive) {
            // recursively search the entries and return all
            // members of the directory:
            for (String name : _entries) {
                if (name.startsWith(dir)) {
                    contents.add(name);
                }
            }
        } else {
            // search the entries for files immediately under
            // this directory:
            for (String name : _entries) {
                // In non-recursive mode, with dir "lib/", the names "lib/x.jar" and "lib/ext/" are
                // returned, and "lib/ext/y.jar" is not.
                if (name.startsWith(dir)) {
                    // remove the directory from the name:
                    String relName = name.substring(dir.length());
                    if (relName.length() <= 0) {
                        // this is just the directory itself.
                        continue;
                    } else if (!relName.contains("/")) {
                        // this is a file immediately under
                        // the specified directory:
                        contents.add(name);
                    } else if (relName.indexOf('/') == relName.length() - 1) {
                        // the relative name ends in its only slash:
                        // it is a directory immediately under the specified directory.
                        contents.add(name);
                    }
                }
            }
        }
        return contents;
    }

    /**
     * Extract the specified file from the jar into the specified directory
     * location.
     * 
     * @param entry
     *            the entry in the archive.
     * @param dir
     *            the directory in which to save the extracted file.
     * @param filename
     *            the path of the extracted file relative to {@code dir}.
     */
    protected void extractEntry(ZipEntry entry, File dir, String filename) throws IOException {
        // make sure the specified object is a directory:
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException(Strings.formatString("installer.unable.to.create.directory", dir.toString()));
            }
        }
        if (!dir.isDirectory()) {
            throw new IOException(Strings.formatString("installer.dir.not.found", dir.getCanonicalPath()));
        }

        ReadableByteChannel in = null;
        FileChannel out = null;

        File dest = new File(dir, filename);
        try {
            // check the time in the archive:
            Date archiveTime = new Date(entry.getTime());
            // An existing file is kept only when overwriteExistingFile finds the same content; in
            // every other case it is backed up and rewritten.
            if (dest.exists()) {
                // the local file already exists, so we check to see
                // if we have to replace it.
                if (!overwriteExistingFile(entry, dest, archiveTime)) {
                    // if this is the en_US or collab/en_US message.properties
                    // then just go ahead and overwrite the
                    // message.properties file regardless of what it was before.
                    if (!(filename.startsWith("locale/en_US/messages") || filename.startsWith("locale/en_US/collab/messages"))) {
                        // the files are the same: don't overwrite
                        return;
                    }
                }
            }

            // If we get here, then we need to overwrite the existing file,
            // so back it up first.
            if (dest.exists()) {
                // The backup looks for the file under _destination, not under dir; the two are the
                // same when this is called from extract.
                if (!moveToBackup(_destination, filename)) {
                    // the file exists, we want to backup the file, but
                    // we can't backup the file; so do not replace the file.
                    throw new IOException(Strings.formatString("installer.cannot.create.backup.file", _backupDir.toString()
                            + File.separator + filename));
                }

            }
            // Create the directory, if it doesn't exist:
            String parent = dest.getParent();
            // The filename may hold subdirectories, so the parent of the target is created as
            // needed.
            if (null != parent) {
                File pdir = new File(parent);
                if (!pdir.exists()) {
                    if (!pdir.mkdirs()) {
                        throw new IOException(Strings.formatString("installer.unable.to.create.directory", pdir.toString()));
                    }
                }
            }

            // FileOutputStream truncates the target; the old copy has already been moved to the
            // backup directory by this point.
            out = new FileOutputStream(dest).getChannel();
            in = Channels.newChannel(getInputStream(entry));

            // write the entire file to the output channel:
            long fileSize = entry.getSize();
            long written = 0;
            // The copy stops once the entry's declared size has been written, in chunks of up to
            // 65535 bytes at offset written.
            while (written < fileSize) {
                // keep copying those bytes, until all of the source is written:
                written += out.transferFrom(in, written, SystemUtil.TRANSFER_SIZE);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Both channels are closed even when the copy fails; errors while closing are ignored
            // so that they do not hide the first exception.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    // ok
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    // ok
                }
            }
        }
    }

    /**
     * Moves the specified file to the appropriate backup directory.
     * 
     * @param destination
     *            Base directory for the installation.
     * @param filename
     *            the name of the file to be moved to the backup directory.
     * @return {@code true} if the file was moved, or doesn't exist.
     * @exception IOException
     *                if the backup directory cannot be created.
     * 
     */
    protected boolean moveToBackup(File destination, String filename) throws IOException {
        // the source file:
        File source = new File(destination, filename);
        // A missing source counts as success, because there is nothing to preserve.
        if (!source.exists()) {
            // the file doesn't exist: nothing to backup.
            return true;
        }

        // make the backup directory, if it isn't there.
        if (null == _backupDir) {
            getBackupDir();
        }
        if (!_backupDir.exists()) {
            if (!_backupDir.mkdirs()) {
                throw new IOException(Strings.formatString("installer.cannot.create.backup.dir", _backupDir.getCanonicalPath()));
            }
        }

        if (!_backupDir.isDirectory()) {
            throw new IOException(Strings.formatString("installer.cannot.create.backup.dir", _backupDir.getCanonicalPath()));
        }

        // The destination file for the backup:
        File dest = new File(_backupDir, filename);
        // The backup keeps the relative path, so "lib/a.jar" goes to
        // "backups/<yyyyMMdd-HHmmss>/lib/a.jar" under the base directory.
        return SystemUtil.moveFile(source, dest);
    }

    /**
     * @return the backup directory for the installation.
     */
    private File getBackupDir() {
        return getBackupDir(_destination);
    }

    /**
     * Retrieve the backup directory based on the given destination.
     * 
     * @param destination
     *            the base directory of the installation.
     * @return the backups directory.
     */
    public File getBackupDir(File destination) {
        // The directory name is fixed on the first call, so all backups of one Archiver share one
        // time-stamped folder, and later calls ignore their destination argument.
        if (null == _backupDir) {
            // The time stamp uses the local clock and has a resolution of one second.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
            _backupDir = new File(destination, "backups" + File.separator + formatter.format(new Date()));
        }
        return _backupDir;
    }

    /**
     * Locate the specified entry in the archive, and return all the bytes.
     * 
     * @param name
     *            the name of the entry in the zip file.
     * @return a byte array containing each byte in the file. The order of the
     *         bytes is the exact order expected.
     * @exception IOException
     *                if there is an error loading the entry.
     */
    public byte[] getEntryBytes(String name) throws IOException {
        ZipEntry entry = getEntry(name);
        // The buffer is sized from the entry's declared size, and the loop below reads until that
        // many bytes have been filled.
        ByteBuffer buf = ByteBuffer.allocate((int) entry.getSize());
        buf.clear();
        ReadableByteChannel channel = null;
        try {
            channel = Channels.newChannel(getInputStream(entry));
            while (buf.hasRemaining()) {
                channel.read(buf);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != channel) {
                try {
                    channel.close();
                } catch (IOException ioe) {
                }
            }
        }
        // This returns the buffer's own backing array, which is exactly the entry's size long.
        return buf.array();
    }

    /**
     * @return the directory containing the archive from which the
     *         installer is executing.
     */
    public String basedir() {
        File jar = new File(getName());
        // This is null if the archive path has no parent directory.
        return jar.getParent();
    }
}
