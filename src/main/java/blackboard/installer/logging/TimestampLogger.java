package blackboard.installer.logging;

import blackboard.installer.Properties;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger that prints the timestamp before each line of text written out to 
 * the underlying actual logging "mechansim".
 */
public class TimestampLogger
  extends Logger
{

  /** The formatter for the timestamp */
  SimpleDateFormat _formatter = null;
  
  /** The underlying Logger for writing, but the one that is wrapped   */
  Logger _logger = null;

  /**
   * Constructor.
   * @param logger Specific Logger to which the time stamp will be written.
   */
  public TimestampLogger(Logger logger)
  {
    this._logger = logger;
    // SimpleDateFormat is not thread-safe, so calls through one instance must not run
    // concurrently.
    this._formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  }

  /**
   * Set the loglevel for this logger.
   * @param loglevel New loglevel to log, or lower.
   */
  @Override
  public void setLoglevel(int loglevel)
  {
    // Filtering happens at this logger's level, because log() passes text to the inner logger
    // without another check.
    super.setLoglevel(loglevel);
    this._logger.setLoglevel(loglevel);
  }

  /**
   * Log a properties set.
   * @param p Properties to be output
   */
  @Override
  protected void log(Properties p)
  {
    // Properties and throwables get the timestamp on a line of its own before them.
    this._logger.log(format(null));
    this._logger.log(p);
  }

  /**
   * Log a line of text.
   * @param s Line to be output
   */
  @Override
  protected void log(String s)
  {
    this._logger.log(format(s));
  }

  /**
   * Log a Throwable.
   * @param t Throwable to be output
   */
  @Override
  protected void log(Throwable t)
  {
    this._logger.log(format(null));
    this._logger.log(t);
  }

  /**
   * Format the timestamp for this logging event.
   * @param s The original message.
   * @return Message with a timestamp prepended.
   */
  protected String format(String s)
  {
    // This gives "[yyyy/MM/dd HH:mm:ss.SSS]", then four spaces and the message. A null or empty s
    // leaves only the bracketed stamp.
    String result = '[' + this._formatter.format(new Date()) + ']';
    if(null != s && !s.equals(""))
    {
      result += "    "
                + s;
    }
    return result;
  }

  /**
   * Stop a progress bar.
   */
  @Override
  public void stopProgress()
  {
    this._logger.stopProgress();
  }

  /**
   * Start a progress bar.
   * @param maximumProgress Maximum value of the progress bar.
   * @param status Title of the progress bar.
   */
  @Override
  public void startProgress(int maximumProgress,
                            String status)
  {
    this._logger.startProgress(maximumProgress, status);
  }

  /**
   * Set the current position of the progress bar.
   * @param cur Current position of the progress bar.
   * @param status Status String to be displayed within the progress bar.
   */
  @Override
  public void setProgress(int cur,
                          String status)
  {
    // Progress passes through without a timestamp.
    this._logger.setProgress(cur, status);
  }

  /**
   * Get an output stream to write to.
   *
   * @return Outputsteam supported by the underlying stream.
   */
  @Override
  public OutputStream stream()
  {
    return this._logger.stream();
  }

}  // class
