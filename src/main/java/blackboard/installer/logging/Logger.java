package blackboard.installer.logging;

import blackboard.installer.Properties;
import blackboard.installer.Strings;

import java.io.OutputStream;

import javax.swing.JProgressBar;

/** 
 * Abstract class which defines logger primitives.  It is implemented by loggers
 * which write to two different targets:  Files and JProgressBars.
 *
 */
public abstract class Logger
{

  //***************************************************************************
  // Statics
  //***************************************************************************
  /** Log everything. */
  public static final int LOG_DEBUG = 1;
  /** Log information and above. */
  public static final int LOG_INFO = 2;
  /** Log warnings and above. */
  public static final int LOG_WARNING = 3;
  /** Log only errors and critical messages. */
  public static final int LOG_ERROR = 4;
  /** Log nothing. */
  public static final int LOG_QUIET = 5;


  //***************************************************************************
  // Members
  //***************************************************************************
  /** Logging Level */
  protected int _loglevel = LOG_DEBUG;


  //***************************************************************************
  // Methods
  //***************************************************************************
  /**
   * Log a line of text.
   * @param string Line to be output
   */
  protected abstract void log(String string);


  /**
   * Log a Throwable.
   * @param t Throwable to be output
   */
  protected abstract void log(Throwable t);


  /**
   * Log a properties set.
   * @param p Properties to be output
   */
  protected abstract void log(Properties p);


  /**
   * Get an output stream to write to.
   *
   * @return Outputstream supported by the underlying stream.
   */
  public abstract OutputStream stream();


  /**
   * Start a progress bar.
   * @param maximumProgress Maximum value of the progress bar.
   */
  public abstract void startProgress(int maximumProgress,
                                     String status);


  /**
   * Set the current position of the progress bar.
   * @param cur Current position of the progress bar.
   */
  public abstract void setProgress(int cur,
                                   String status);


  /**
   * Stop a progress bar.
   */
  public abstract void stopProgress();


  /**
   * Set the loglevel for this logger.
   * @param loglevel New loglevel to log, or lower
   */
  public void setLoglevel(int loglevel)
  {
    // There is no range check. Values below LOG_DEBUG log everything, and values above LOG_QUIET
    // log nothing.
    _loglevel = loglevel;
  }


  /**
   * Log an error line of text.
   * @param s Line to be output
   */
  public void error(String s)
  {
    // Lower levels are more verbose: a message is logged when its level is at or above _loglevel.
    // Only LOG_QUIET suppresses errors.
    if(LOG_ERROR >= _loglevel)
      log(Strings.getString("installer.logging.error") +s);
  }


  /**
   * Log a warning line of text.
   * @param s Line to be output
   */
  public void warning(String s)
  {
    if(LOG_WARNING >= _loglevel)
      log(Strings.getString("installer.logging.warning") +s);
  }


  /**
   * Log an information line of text.
   * @param s Line to be output
   */
  public void info(String s)
  {
    if(LOG_INFO >= _loglevel)
      log(Strings.getString("installer.logging.info") +s);
  }


  /**
   * Log a debug line of text.
   * @param s Line to be output
   */
  public void debug(String s)
  {
    // Debug text is logged only when the level is LOG_DEBUG or lower.
    if(LOG_DEBUG >= _loglevel)
      log(Strings.getString("installer.logging.debug") +s);
  }


  /**
   * Log a throwable as an error.
   * @param t Throwable to be output.
   */
  public void error(Throwable t)
  {
    // A throwable passes the same level check as error text.
    if(LOG_ERROR >= _loglevel)
      log(t);
  }


  /**
   * Add a new progressbar.
   * @param progressBar Swing progressbar component
   */
  public void setProgressBar(JProgressBar progressBar)
  {
    // Only loggers driving a JProgressBar need this.
  }
  
  /**
   * Retrieve a default logger.  This creates an echo logger to a StreamLogger
   * printing to standard out (System.out), and a timestamped FileLoggerNIO
   * logging to the given file.
   * @param defaultLogfile default location of the file to log to.
   * @return Default Logger.
   */
  public static Logger defaultLogger(String defaultLogfile)
  {
    //
    // Baseline echo logger to standard out.
    //
    EchoLogger logger = new EchoLogger(new StreamLogger(System.out));

    //
    // Additional File Logger
    //
    try
    {
      // Only the file side gets timestamps; standard output does not.
      logger.addLogger(new TimestampLogger(new FileLoggerNIO(defaultLogfile)));
    }
    catch(Exception e)
    {
      // If the file cannot be opened, the error goes to the standard-output logger, the only one
      // left.
      logger.error(Strings.formatString("installer.unable.to.start.logging",
                                        defaultLogfile));
      logger.error(e);
    }
    // The result is never null. At worst it writes to standard output alone.
    return logger;
  }

}  // class
