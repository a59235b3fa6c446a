package blackboard.installer.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 *  Create a Logger that writes to a file.
 */
public class FileLogger
  extends StreamLogger
{
  /**
   * Constructor. Appends to end of file
   *
   * @param filename Filename to open for logging.
   * @throws FileNotFoundException
   */
  public FileLogger(String filename) throws FileNotFoundException
  {
    this(new File(filename));
  }


  /**
   * Constructor. Appends to end of file
   *
   * @param file File to open for logging.
   * @throws FileNotFoundException
   */
  public FileLogger(File file) throws FileNotFoundException
  {
    // true opens the file in append mode, so earlier log content is kept. A file that cannot be
    // opened throws FileNotFoundException.
    this(new FileOutputStream(file, true));
  }


  /**
   * Constructor. Assumes stream is open
   *
   * @param stream Stream to write to.
   */
  protected FileLogger(FileOutputStream stream)
  {
    super(new PrintStream(stream));

    //
    // Register a shutdown hook so that the open _stream will be closed
    // during system exit.
    //
    try
    {
      // At JVM exit the hook flushes and closes the stream. Any logging after that finds a null
      // stream.
      Runtime.getRuntime().addShutdownHook(new Thread()
          {
            @Override
            public void run()
            {
              // Flush and close the stream
              setStream(null);
            }
          });
    }
    catch(IllegalStateException e)
    {
      // Ignore this - it just means the VM is already shutting down
    }
  }

}  // class
