package blackboard.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.FixCRLF;

/**
 * Utility class for other system specific commands;
 */
public class SystemUtil
{
  /**
   * Deletes registered files when the JVM shuts down. The file list and the flag are static, so
   * only the first instance ever registers itself as a hook; later instances do no setup of their
   * own.
   */
  public static class ShutdownThread extends Thread
  {
    private static boolean _initialized = false;
    
    private static List<File> _filesToDelete;

    public ShutdownThread()
    {
      if ( _initialized )
        return;

      _initialized = true;

      setDaemon(true);
      _filesToDelete = new Vector<File>();

      // Files under the install directory are queued up front. If destdir is null at this point,
      // only files added later are deleted.
      String destdir = Installer.destdir();
      if ( null != destdir )
      {
        _filesToDelete.add(new File(destdir + Installer.SEP + "config/.installer.mmap.dat".replace('/', Installer.SEP)));
        _filesToDelete.add(new File(destdir + Installer.SEP + "config" + Installer.SEP + ".tmp.installer.properties"));
      }

      Runtime.getRuntime().addShutdownHook(this);
    }

    @Override
    public void run()
    {
      for ( File file : _filesToDelete )
      {
        // Files that are already gone are skipped quietly, and failures are printed to stderr.
        if ( file.exists() && ! file.delete() )
          System.err.println(Strings.formatString("installer.unable.to.delete.file", file.getAbsolutePath()));
      }
    }

    private void addFileToRemove(File file)
    {
      _filesToDelete.add(file);
    }
  }

  /**
   * Upper bound, in bytes, on each transferTo or transferFrom call.
   */
  public static final int TRANSFER_SIZE = 65535;

  /**
   * Built when SystemUtil is first loaded, so the hook is registered and destdir is read at that
   * moment.
   */
  private static ShutdownThread SHUTDOWN_THREAD = new ShutdownThread();

  /**
   * Creates a class loader for the given file and makes it this thread's context class loader,
   * through which JDBC and other service lookups find the file's classes
   * @param file
   */
  public static void addToClasspath(File file) throws IOException
  {
    Thread.currentThread().setContextClassLoader(
      URLClassLoader.newInstance(new URL[] { file.toURL() }, Thread.currentThread().getContextClassLoader()));
  }

  /**
   * Adds a file to the runtime classpath
   * @param filename
   * @throws IOException
   */
  public static void addToClasspath(String filename) throws IOException
  {
    // Only an existing regular file is accepted. A missing path or a directory raises IOException.
    File jar = new File(filename);
    if (  jar.exists()
       && ! jar.isDirectory()
       )
    {
      addToClasspath(jar);
    }
    else
    {
      throw new IOException(Strings.formatString("installer.file.not.found", filename));
    }


  }

  /**
   * Removes a file from the system, or schedules it for removal on exit
   * @return true
   */
  public static boolean removeFile(File file)
  {
    // After a failed delete, a GC pass and a 10 ms pause give unreachable open streams a chance to
    // be finalized and release the file before one more try. If that also fails, deletion is
    // deferred to JVM exit.
    if ( file.delete() )
      return true;

    System.gc();
    try
    {
      Thread.sleep(10);
    }
    catch ( InterruptedException ex )
    { } // Don't handle it

    if ( ! file.delete() )
      deleteOnExit(file);

    // Always true, even when deletion was only deferred.
    return true;
  }

  /**
   * Moves one file to another
   * @param source
   * @param dest
   * @throws IOException
   */
  public static boolean moveFile(File source, File dest) throws IOException
  {
    // Returns false on null arguments or when neither rename nor copy works. The destination's
    // parent directories are created as needed.
    if ( null == source || null == dest )
            return false;

    // Check to see if our destination directory exists
    File parent = dest.getParentFile();
    if ( ! parent.exists() && ! parent.mkdirs() )
      throw new IOException(Strings.formatString("installer.unable.to.create.directory", parent.toString()));

    // Move the file to the new directory
    if ( source.renameTo(dest) )
      return true;

    // If that fails, use file channels to move the file
    if ( copyFile(source, dest) )
     return removeFile(source);

    return false;
  }

  /**
   * Sets a tmp file to be deleted on exit. The file will be deleted when the application
   * exits.
   */
  public static void deleteOnExit(File file)
  {
    // Just add the file to the list to delete in the shutdown thread
    SHUTDOWN_THREAD.addFileToRemove(file);
  }

  /**
   * forDigit yields lowercase letters for 10 to 15, so this returns '0' to '9' or 'A' to 'F'.
   */
  private static final char getChar( final int inNumber )
  {
      return Character.toUpperCase( Character.forDigit( inNumber, 16 ) );
  }

  /**
   * Produces two uppercase hex digits per byte, high nibble first. Masking before the shift keeps
   * negative bytes right: (byte)0xFE gives "FE", not a sign-extended value.
   */
  private static final String getHexString( final byte[] inNumbers )
  {
      final char[] chars = new char[ inNumbers.length * 2];

      for ( int i = 0; i < inNumbers.length; i++ )
      {

          //get low nibble of each array entry first:
          chars[ i * 2 + 1] = getChar( (inNumbers[i] & 0x0f) );

          //get high nibble:
          chars[i * 2] = getChar( (inNumbers[i] & 0xf0) >> 4 );

      }

      return new String( chars );
  }

  /**
   * Hashes the string's UTF-16LE bytes and returns 32 uppercase hex digits. "A" is hashed as the
   * two bytes 0x41 0x00, so the result differs from an MD5 of the UTF-8 form.
   */
  public static final synchronized String getMD5Hash(String input)
  {
    MessageDigest md = null;
    try
    {
      // Every Java platform must provide MD5, and a failure here is rethrown unchecked.
      md = MessageDigest.getInstance("MD5" );
    }
    catch ( NoSuchAlgorithmException e )
    {
      e.printStackTrace();
      throw new RuntimeException( e.getMessage() );
    }
    String output = null;
    try
    {
      output = getHexString( md.digest(input.getBytes("UTF-16LE")) );
    }
    catch ( Exception e )
    {
      // Fall back to the platform default encoding
      output = getHexString( md.digest(input.getBytes()) );
    }
    md.reset();
    return output;
  }

  /**
   * Gets the given value from the Windows registry
   * @param root
   * @param name
   * @return the value from the registry or null if not on Windows
   */
  public static String getRegistryValue( String root, String name )
  {
    // Only Windows supports the Registry
    if ( ! Properties.osIsWindows() )
      return null;

    return W32Util.getRegistryValue(root, name);
  }

  /**
   * Returns the next line from standard input, "" if reading fails, or null at end of input.
   */
  public static String readInput() {

        String s = "";

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            s = br.readLine();
        } catch (IOException ex) {
            System.err.println("Error reading user input");
        }
        return s;
  }

  /**
   * Tests if a value exists in the Windows registry.
   * @param name
   * @return true if the value exists
   */
  public static boolean registryValueExists(String name)
  {
    // Only Windows uses the Registry
    if ( ! Properties.osIsWindows() )
      return false;

    return W32Util.registryValueExists(name);
  }

  /**
   * Get rid of a directory and all of the files and directories below it.
   */
  public static void removeDirectory(File dir, boolean onlySubDirs)
  {
    // Files directly inside a configured database directory are kept. Its subdirectories are still
    // removed, and each is checked on its own.
    boolean inDatabaseDir = false;
    String[] list = dir.list();
    // A path that cannot be listed counts as empty. The path itself is still removed unless
    // onlySubDirs is set.
    if ( null == list )
    {
      list = new String[0];
    }

    // If we are removing the database file, warn about removing database files

    // Database data directory
    String dbDir = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.datadir");
    if ( null != dbDir && dbDir.length() > 0 )
    {
      // File.compareTo compares pathnames as written, not canonical paths. A relative and an
      // absolute spelling of the same directory therefore do not match.
      if ( 0 == dir.compareTo(new File(dbDir)) )
      {
        Installer.logger().debug(Strings.formatString("installer.found.database.dir", dbDir, dir.toString()));
        inDatabaseDir = true;
      }
    }

    // MS SQL
    dbDir = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.mssql.logdir.win");
    if ( null != dbDir && dbDir.length() > 0 )
    {
      if ( 0 == dir.compareTo(new File(dbDir)) )
      {
        Installer.logger().debug(Strings.formatString("installer.found.database.dir", dbDir, dir.toString()));
        inDatabaseDir = true;
      }
    }

    // Oracle
    dbDir = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.oracle.indexdir");
    if ( null != dbDir && dbDir.length() > 0 )
    {
      if ( 0 == dir.compareTo(new File(dbDir)) )
      {
        Installer.logger().debug(Strings.formatString("installer.found.database.dir", dbDir, dir.toString()));
        inDatabaseDir = true;
      }
    }

    for ( int i = 0; i < list.length; i++ )
    {
      File f = new File(dir, list[i]);
      if ( f.isDirectory() )
      {
        // Subdirectories are always removed whole, including the directory itself.
        removeDirectory(f, false);
      }
      else
      {
        if ( inDatabaseDir )
        {
          Installer.logger().warning(Strings.formatString("installer.refuse.to.remove.db.file", f.getAbsolutePath()));
          continue;
        }

        if ( ! SystemUtil.removeFile(f) )
        {
          Installer.logger().warning(Strings.formatString("installer.unable.to.delete.file", f.getAbsolutePath()));
        }
      }
    }

    // With onlySubDirs set, the contents are removed but dir itself stays.
    if ( onlySubDirs )
      return;

    if ( ! SystemUtil.removeFile(dir) )
    {
      Installer.logger().warning(Strings.formatString("installer.unable.to.delete.dir", dir.getAbsolutePath()));
    }
  }

  /**
   * Runs a system command
   *
   * @param params A String array of the command to run and any arguments.
   * @param readStderr sets whether to return stdout ( false ) or stderr ( true )
   * @return a StringBuffer of what the system command wrote to the selected stream
   */
  public static StringBuffer runCommand(String[] params, boolean readStderr) throws IOException, InterruptedException
  {
    // The program runs directly, without a shell, so no quoting or globbing applies. The stream
    // that is not read is discarded, so the child never blocks on it.
    ProcessBuilder pb = new ProcessBuilder(params);
    if ( readStderr )
    {
      pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    }
    else
    {
      pb.redirectError(ProcessBuilder.Redirect.DISCARD);
    }
    Process p = pb.start();

    StringBuffer buf = new StringBuffer();
    String line;
    BufferedReader reader = null;
    InputStream in = null;

    if ( readStderr )
    {
      in = p.getErrorStream();
    }
    else
    {
      in = p.getInputStream();
    }

    // Only the selected stream is read, in the platform default charset. Each line gets
    // Properties.EOL() appended, including the last.
    reader = new BufferedReader(new InputStreamReader(in));
    while ( null != (line = reader.readLine()) )
    {
      buf.append(line + Properties.EOL());
    }
    reader.close();

    // Waits for the process to exit only after the stream reaches its end. The exit status is not
    // returned.
    p.waitFor();

    return buf;
  }

  /**
   * Appends one file to the end of another
   * @param src contents to append
   * @param dest file to append contents to
   * @return true if file was appended, false otherwise
   */
  public static boolean appendFile(File src, File dest)
  {
    // Appending a file to itself is reported as done and leaves the file unchanged.
    if ( src.equals(dest) )
      return true;

    BufferedReader reader = null;
    BufferedWriter writer = null;

    try
    {
      reader = new BufferedReader(new FileReader(src));
    }
    catch ( FileNotFoundException ex )
    {
      return false;
    }

    // Go ahead and open the writer
    try
    {
      // Copies line by line in the platform default charset. Line endings become Properties.EOL(),
      // and a final line ending is added even when the source had none.
      writer = new BufferedWriter(new FileWriter(dest, true));
      String line = reader.readLine();
      while ( null != line )
      {
        writer.write(line + Properties.EOL());
        line = reader.readLine();
      }

      reader.close();
      writer.close();
    }
    catch ( IOException ex )
    {
      return false;
    }

    return true;
  }

  /**
   * Move all the files from the originalFile to the destFile directory, not overwriting if
   * the file already exits.
   * @param originalFile source from which to move
   * @param destFile destination to which to move
   * @throws IOException if there is a problem moving files
   */
  public static void moveFilesNonOverwriting(File originalFile, File destFile) throws IOException
  {
    // Nothing to move
    if ( ! originalFile.exists() )
    {
      return;
    }

    // A file whose destination already exists stays in the source tree. Its directory then still
    // has a child, so the delete at the end leaves that directory in place.
    if ( originalFile.isFile() )
    {
      // Don't overwrite anything
      if ( ! destFile.exists() )
      {
        // Ensure that the parent directory exists before the move
        File parent = destFile.getParentFile();
        if (  null != parent
           && ! parent.exists()
           && ! parent.mkdirs()
           )
        {
          throw new IOException(Strings.formatString("installer.unable.to.create.directory", parent.toString()));
        }
        // Files.move copies and deletes where a rename cannot cross file systems, and throws on
        // failure.
        java.nio.file.Files.move(originalFile.toPath(), destFile.toPath());
      }
      else
      {
        // Really, this would be an error, but it isn't serious, so just log a debug message
        Installer.logger().debug(Strings.formatString("installer.file.already.exists", destFile.toString()));
      }
    }
    else if ( originalFile.isDirectory() )
    {
      // Get a recursive list of all the children and move them
      File[] children = originalFile.listFiles();
      for ( File child : null == children ? new File[0] : children )
      {
        moveFilesNonOverwriting(child, new File(destFile, child.getName()));
      }

      // Then delete the original file
      originalFile.delete();
    }
  }

  /**
   * Runs the Ant Task "fixcrlf" on the given filename
   * @param filename
   */
  public static void fixCRLF(String filename)
  {
    File file = new File(filename);
    Project p = new Project();
    p.init();
    // A throwaway Ant project hosts the task. The file name is used as an include pattern within
    // its parent directory.
    FixCRLF fixCRLF = (FixCRLF)p.createTask("fixcrlf");
    fixCRLF.setSrcdir(file.getParentFile());
    fixCRLF.setIncludes(file.getName());
    fixCRLF.execute();
  }

  /**
   * Copies one file to another
   * @param source
   * @param dest
   * @throws IOException
   */
  private static boolean copyFile(File source, File dest) throws IOException
  {
    if ( null == source || null == dest )
    {
      return false;
    }

    // Directories are not copied, and the caller sees false.
    if ( source.isDirectory() || dest.isDirectory() )
    {
      return false;
    }

    // Check to see if our destination directory exists
    File parent = dest.getParentFile();
    if ( ! parent.exists() && ! parent.mkdirs() )
    {
      throw new IOException(Strings.formatString("installer.unable.to.create.directory", parent.toString()));
    }

    // Create a new destination file
    dest.createNewFile();

    FileChannel inChannel = null;
    FileChannel outChannel = null;

    try
    {
      inChannel = new FileInputStream(source).getChannel();
      outChannel = new FileOutputStream(dest).getChannel();

      // The size is read once. transferTo can move fewer bytes than asked, so the loop advances by
      // the returned count. A 150,000-byte file takes at least three calls: 65,535 + 65,535 +
      // 18,930. An empty file yields an empty destination.
      long size = inChannel.size();
      long pos = 0;
      while ( pos < size )
      {
        pos += inChannel.transferTo( pos, TRANSFER_SIZE, outChannel);
      }
    }
    finally
    {
      if ( null != inChannel )
              inChannel.close();
      if (  null != outChannel )
              outChannel.close();
    }

    return true;
  }

  /**
   * Starts a new JVM with this JVM's java.home and classpath and runs theClass's main, with
   * command as the first argument and the parameters after it. Returns the child's trimmed stdout.
   * For example: "<java.home>/bin/java -classpath <cp> blackboard.installer.W32Util
   * getRegistryValue <root> <name>".
   */
  protected static String spawn_process(String command, Class<?> theClass, String... parameters) throws IOException, InterruptedException
  {
    ArrayList<String> list = new ArrayList<String>();

    // Construct this java process
    list.add(System.getProperty("java.home").replace('\\', '/') + "/bin/java");
    list.add("-classpath");
    list.add(System.getProperty("java.class.path"));
    list.add(theClass.getCanonicalName());
    list.add(command);

    // Add all the parameters
    if ( null != parameters )
    {
      for ( String param : parameters )
        list.add(param);
    }

    // Get the response and clean it up
    StringBuffer buf = SystemUtil.runCommand(list.toArray(new String[0]), false);
    return buf.toString().trim();
  }
}
