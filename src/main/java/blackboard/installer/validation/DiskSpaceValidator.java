package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Checks that the free space at a path exceeds MINIMUM_DISK_SPACE_REQUIRED.
 */
public class DiskSpaceValidator
    extends Validator
{
    /**
     *  Min required disk space in bytes
     */
    public static final long MINIMUM_DISK_SPACE_REQUIRED = 500000000;

    /**
     * Static, so the last measurement is shared by all instances and stays readable through
     * getBytesAvailable after validate returns.
     */
    private static long _bytesAvailable = 0;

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
        // Per-setting validation always passes; the space check uses validate(File).
        return true;
    }

    /**
     * Passes only when free space is strictly greater than 500,000,000 bytes; a failed measurement
     * returns false and leaves the previous stored value.
     */
    public boolean validate(File path)
    {
        boolean created = !path.exists();
        if (created && !path.mkdirs())
        {
            return false;
        }
        String pathname = path.toString();
        try
        {
            if (Properties.osIsWindows ())
            {
                pathname = Properties.normalizePathname (pathname);
                setBytesAvailable(getFreeSpaceOnWindows(pathname + "\\"));
            }
            else
            {
                setBytesAvailable(calcFreeSpaceOnUnix(pathname));
            }
        }
        catch (Exception e)
        {
            Installer.logger ().error (e);
            return false;
        }
        finally
        {
            // Runs after every measurement, successful or not, and removes only a directory made
            // here; File.delete removes only a file or an empty directory.
            if (created)
            {
                path.delete();
            }
        }
        return getBytesAvailable() > MINIMUM_DISK_SPACE_REQUIRED;
    }

    public static long getBytesAvailable()
    {
        return _bytesAvailable;
    }

    private static void setBytesAvailable(long bytes)
    {
        _bytesAvailable = bytes;
    }

    private static long getFreeSpaceOnWindows(String path) throws Exception
    {
        // Use cmd to get directory, which will contain
        // a line that looks like this:
        //    12 Dir(s)  1234567890 bytes free
        // just strip out the free size column and parse it
        // into a long.
        long bytesFree = -1;
        // /-C turns off thousands separators so the byte count parses as a long.
        StringBuffer buf = SystemUtil.runCommand(new String [] {"cmd", "/c", "dir", "/-C", path}, false);

        StringTokenizer tokenizer = new StringTokenizer(buf.toString(), "\n");
        while (tokenizer.hasMoreTokens())
        {
            String line = tokenizer.nextToken().trim();
            // Only the last line is parsed; StringTokenizer skips empty tokens, so trailing
            // newlines do not produce an empty last line.
            if (!tokenizer.hasMoreTokens())
            {
                // last token
                tokenizer = new StringTokenizer(line, " ");
                tokenizer.nextToken(); // skip past "12"
                tokenizer.nextToken(); // skip past "Dir(s)"
                bytesFree = Long.parseLong(tokenizer.nextToken());
                break;
            }
        }

        // Stays -1 when the command produced no output lines.
        return bytesFree;
    }

    private static long calcFreeSpaceOnUnix(String path) throws Exception
    {
        // A relative path is made absolute from root, e.g. "opt/bb" becomes "/opt/bb".
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }

        long bytesFree = -1;

        String df = "/bin/df";
        if (Properties.OS().equals("solaris"))
        {
            // on solaris use the XPG4 df
            df = "/usr/xpg4/bin/df";
        }

        // -P gives one line per filesystem in fixed column order, and -k reports sizes in
        // 1024-byte units.
        StringBuffer buf = SystemUtil.runCommand(new String[] {df, "-Pk", path}, false);

        StringTokenizer tokenizer = new StringTokenizer(buf.toString(), "\n");
        tokenizer.nextToken(); // burn the first line
        if (tokenizer.hasMoreTokens())
        {
            String line = tokenizer.nextToken();
            StringTokenizer lineTokenizer = new StringTokenizer(line, " ");
            // Fewer than four columns leaves bytesFree at -1, so -1024 is returned and the size
            // check fails.
            if (lineTokenizer.countTokens() >= 4)
            {
                // dont throw exception or bubble-up if we dont find what we expect
                lineTokenizer.nextToken(); // skip past the device name
                lineTokenizer.nextToken(); // skip past the 1024-blocks size
                lineTokenizer.nextToken(); // skip past the used blocks
                bytesFree = Long.parseLong(lineTokenizer.nextToken());  // available blocks
            }
            // Example: 600000 available blocks returns 614,400,000.
            return bytesFree * 1024; // df -k reports 1024 byte "blocks"
        }

        // Reached only when df printed no line after the header; validate catches this and fails.
        throw new Exception(Strings.formatString("installer.cannot.read.free.space", path));
    }
}
