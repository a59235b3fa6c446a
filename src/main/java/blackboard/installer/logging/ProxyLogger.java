package blackboard.installer.logging;

import blackboard.installer.Properties;
import blackboard.installer.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger which writes information to a memory mapped file so that information
 * can be relayed to a different process.
 * 
 * Format of the memory-mapped file is as follows:
 * BUFSIZE is used for Progress Bar information
 *         If BUFSIZE appears to be a bottleneck at any time, it is easy to
 *         increase by changing the static value in this file.
 */
public class ProxyLogger
  extends Logger
  implements Runnable
{

  //***************************************************************************
  // Members
  //***************************************************************************
  /** Marker telling the monitor to finish. */
  public static final int MARK_DONE = -4;
  /** Marker for stopping a progress bar. */
  public static final int MARK_STOP = -3;
  /** Marker for starting a progress bar; the next value is its length. */
  public static final int MARK_START = -2;
  /** Marker for a slot with no data. */
  public static final int MARK_EMPTY = 0;

  /** Filename to store memory mapped file in. */
  public static final String FILENAME = "config/.installer.mmap.dat";
  
  /** Size of the buffer being used to store incoming data */
  private static final int BUFSIZE = 4096;

  /** Number of milliseconds between monitor iterations */
  private static final int SLEEP_TIME = 100;  //ms

  /** Buffer which is being mapped to */
  private MappedByteBuffer _buffer = null;
  /** Logger which data will be written to. */
  private Logger _logger = null;
  /** File being mapped to. */
  private File _file = null;
  /** Flag to stop the thread */
  private volatile boolean _stop = false;


  /**
   * Constructor. Configures itself as a proxy to a progressbar running in a
   * different process.
   *
   * @param basedir For the HostLocator, this is the dir of the install or
   * upgrade.  For the UI, this is the dir that is being installed or upgraded
   */
  public ProxyLogger(String basedir)
  {
    // The writing side zeroes the whole map so that the reader finds no values left from an
    // earlier run.
    initialize(basedir);
    if(null == _buffer)
    {
      return;
    }

    //
    // Clear the position
    //
    try
    {
      _buffer.clear();

      // When it hits the buffer limit, will throw BufferOverflowException and get you out of the loop
      while(true)
      {
        // 4096 bytes hold 1024 ints. The overflow after the last one ends the loop.
        _buffer.putInt(0);
      }
    }
    catch(BufferOverflowException e)
    {
      // Ignore the error.
    }

    // Rewind the pointer back to 0
    _buffer.clear();
  }


  /**
   * Constructor, using another logger as the target for writing loggable
   * events.
   *
   * @param basedir Base of the active installation directory.
   * @param logger Logger to which to relay events.
   */
  public ProxyLogger(String basedir,
                     Logger logger)
  {
    // The reading side does not zero the map, so it sees anything already written. Events go to
    // logger once monitor runs.
    initialize(basedir);
    _logger = logger;
  }


  /**
   * Configure the filename that will be used, and the base directory where it
   * will be stored.
   * @param basedir Base directory for the file.
   */
  protected void initialize(String basedir)
  {
    // Both processes must pass the same basedir to share basedir/config/.installer.mmap.dat.
    _file = new File(basedir + "/" + FILENAME);
    try
    {
      //
      // Verify that the configuration directory exists
      //
      File dir = _file.getParentFile();
      if(!dir.exists())
      {
        if(!dir.mkdirs())
        {
          // This is caught below and printed, which leaves _buffer null, so nothing is relayed.
          throw new IOException(Strings.formatString(
              "installer.unable.to.create.directory", dir.toString()));
        }
      }

      //
      // Verify that the file exists
      //
      if(!_file.exists())
      {
        _file.createNewFile();
      }

      RandomAccessFile raf = new RandomAccessFile(_file, "rws");
      FileChannel chan = raf.getChannel();

      // A READ_WRITE mapping grows the file to 4096 bytes if it is shorter. The mapping stays
      // valid after raf is closed.
      _buffer = chan.map(FileChannel.MapMode.READ_WRITE, 0, BUFSIZE);

      raf.close();
    }
    catch(FileNotFoundException f)
    {
      System.err.println(Strings.formatString("installer.file.not.found", _file
          .toString()));
    }
    catch(IOException e)
    {
      e.printStackTrace(System.err);
    }
  }


  /**
   * Write a value to the mapped buffer, wrapping to the start when full.
   * @param cur  Value to write there
   */
  public void write(int cur)
  {
    if(null == _buffer)
    {
      return;
    }
    try
    {
      // Each value takes 4 bytes. At the end of the map the writer wraps to offset 0 and reuses
      // slots, which the reader zeroes once consumed.
      _buffer.putInt(cur);
    }
    catch(NumberFormatException e)
    {
      //
      // Do Nothing
      //
    }
    catch(BufferOverflowException boe)
    {
      _buffer.clear();
      _buffer.putInt(cur);
    }
    // force() pushes the change to the file so the other process sees it.
    _buffer.force();
  }


  /**
   * Sleep for the monitor interval.
   * @param millis Time to sleep (the fixed SLEEP_TIME is used)
   */
  protected void sleep(long millis)
  {
    try
    {
      Thread.sleep(SLEEP_TIME);
    }
    catch(InterruptedException ie)
    {
      //
      // Ignore this
      //
    }
  }


  /**
   * Set the loglevel for this logger.
   * @param loglevel New loglevel to log, or lower
   */
  public void setLoglevel(int loglevel)
  {
    super.setLoglevel(loglevel);
  }


  /**
   * Log a properties set.
   * @param p Properties to be output
   */
  protected void log(Properties p)
  {
    // Do Nothing
  }


  /**
   * Log a line of text.
   * @param s Line to be output
   */
  protected void log(String s)
  {
    // Do Nothing
  }


  /**
   * Log a Throwable.
   * @param t Throwable to be output
   */
  protected void log(Throwable t)
  {
    // Do Nothing
  }


  /**
   * Set the current position of the progress bar.
   * @param cur Current position of the progress bar.
   * @param status Estatus string to display.
   */
  public void setProgress(int cur,
                          String status)
  {
    // cur is written without a marker. A value of 0 is read as MARK_EMPTY and never relayed, and
    // -2 to -4 are read as markers.
    write(cur);
  }


  /**
   * Stop the monitoring thread
   */
  public void terminate()
  {
    // MARK_DONE ends the monitor in the other process, and _stop ends a monitor running on this
    // instance.
    write(MARK_DONE);
    _stop = true;
  }


  /**
   * Start a progress bar.
   * @param maximumProgress Maximum value of the progress bar.
   */
  public void startProgress(int maximumProgress,
                            String status)
  {
    // The reader pairs this marker with the next value as the bar's length. The status string is
    // not sent.
    write(MARK_START);
    write(maximumProgress);
  }


  /**
   * Stop a progress bar.
   */
  public void stopProgress()
  {
    write(MARK_STOP);
  }


  /**
   * Get an output stream to write to.
   *
   * @return null
   */
  public OutputStream stream()
  {
    return null;
  }


  /**
   * Default monitoring method. Monitor, do not print to stderr
   */
  public void monitor()
  {
    monitor(false);
  }

  /**
   * Method to run inside of a thread
   */
  public void run()
  {
    monitor();
  }
  
  /**
   * Monitor the logging file for incoming data.  Send to the 
   * internal logger.
   * @param debug Option that will print out in real time every change
   */
  public void monitor(boolean debug)
  {
    //
    // Temporary wrapper that is written each time
    //
    boolean doStart = false;
    // It starts at 0 so the first pass does not look like MARK_DONE.
    int value = 0;

    while(true)
    {
      // Loop until done, stopped or there is no logger to relay to or no map to read.
      // As appropriate, send data to the Logger class for analysis
      if((MARK_DONE == value) || (null == _logger) || _stop || (null == _buffer))
      {
        break;
      }

      try
      {
        int pos = _buffer.position();
        value = _buffer.getInt();

        // If debug flag is set, print everything to std err
        if(debug)
        {
          if(0 != value)
          {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SS");
            System.err.println("[" + f.format(new Date()) + "]   "
                + _buffer.position() + ": " + value);
          }
        }

        // Zeroing the slot after reading means each value is consumed once, and the writer can
        // reuse the slot after a wrap.
        _buffer.putInt(pos, 0);

        switch(value)
        {
        case MARK_EMPTY:
         // Stepping back means the same slot is read again after the sleep, so reader and writer
         // move through the same positions.
         _buffer.position(pos);
          sleep(SLEEP_TIME);
          break;

        case MARK_DONE:
          // The loop condition ends monitoring
          break;

        // Setting progress to 0 resets the target's bar state after it stops.
        case MARK_STOP:
          _logger.stopProgress();
          // Reset Progress marker
          _logger.setProgress(MARK_EMPTY, null);
          break;

        case MARK_START:
          // The next value that reaches the default branch becomes the length for startProgress.
          doStart = true;
          break;

        default:
          if(doStart)
          {
            // Reset Progress marker
            _logger.setProgress(MARK_EMPTY, null);
            _logger.startProgress(value, null);
            doStart = false;
          }
          else
          {
            _logger.setProgress(value, null);
          }
          break;
        } // switch
      }
      catch(BufferUnderflowException bue)
      {
        // So that we can keep trying to read
        _buffer.rewind();
        // Reading past byte 4096 underflows. Rewinding to 0 follows the writer's wrap in write().
        sleep(SLEEP_TIME);
      }
    }

    //
    // Attempt to delete the file if it still exists
    //
    if(_file.exists())
    {
      // The monitoring side removes the shared file when it finishes. deleteOnExit is the fallback
      // if the delete fails.
      if(!_file.delete())
      {
        _file.deleteOnExit();
      }
    }
  }
}  // class
