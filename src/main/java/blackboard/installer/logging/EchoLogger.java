package blackboard.installer.logging;

import blackboard.installer.Properties;

import java.io.OutputStream;

import javax.swing.JProgressBar;

/**
 * Logger which echoes all actions to multiple loggers.
 */
public class EchoLogger
  extends Logger
{

  //***************************************************************************
  // Members
  //***************************************************************************
  /** Loggers to log to. */
  private Logger[] _loggers = null;


  //***************************************************************************
  // Methods
  //***************************************************************************
  /**
   * Constructor
   *
   * @param logger Logger to log to.
   */
  public EchoLogger(Logger logger)
  {
    // The logger is stored without a null check. A null here makes every relayed call throw
    // NullPointerException.
    _loggers = new Logger[1];
    _loggers[0] = logger;
  }


  /**
   * Add a logger to this echo logger.
   *
   * @param logger Logger to add.
   */
  public void addLogger(Logger logger)
  {
    //
    // Allocate a new array and copy everything over
    //
    Logger[] loggers = new Logger[_loggers.length + 1];
    // After the loop, i equals the old length, which is the new last slot.
    int i;
    for(i = 0; i < _loggers.length; i++)
    {
      loggers[i] = _loggers[i];
    }
    loggers[i] = logger;
    _loggers = loggers;
  }


  /**
   * Log a debug line of text.
   * @param s Line to be output
   */
  public void debug(String s)
  {
    // Calls are relayed in the order the loggers were added. An exception from one logger skips
    // the loggers after it.
    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].debug(s);
    }
  }


  /**
   * Log an error line of text.
   * @param s Line to be output
   */
  public void error(String s)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].error(s);
    }
  }


  /**
   * Log a throwable as an error.
   * @param t Throwable to be output.
   */
  public void error(Throwable t)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].error(t);
    }
  }


  /**
   * Log an information line of text.
   * @param s Line to be output
   */
  public void info(String s)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].info(s);
    }
  }


  /**
   * Log a properties set.
   * @param p Properties to be output.
   */
  protected void log(Properties p)
  {

    // The children's protected log methods can be called here because all loggers share this
    // package.
    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].log(p);
    }
  }


  /**
   * Log a line of text.
   * @param s Line to be output
   */
  protected void log(String s)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].log(s);
    }
  }


  /**
   * Log a Throwable.
   * @param t Throwable to be output
   */
  protected void log(Throwable t)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].log(t);
    }
  }


  /**
   * Set the loglevel for this logger.
   * @param loglevel New loglevel to log, or lower
   */
  public void setLoglevel(int loglevel)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      // This logger's own level stays at LOG_DEBUG. Every level method is overridden here, so
      // filtering happens in each child.
      _loggers[i].setLoglevel(loglevel);
    }
  }


  /**
   * Set the current position of the progress bar.
   * @param cur Current position of the progress bar.
   * @param status Status message to display.
   */
  public void setProgress(int cur, String status)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].setProgress(cur, status);
    }
  }


  /**
   * Start a progress bar.
   * @param max Maximum value of the progress bar.
   * @param name Name of the progress bar.
   */
  public void startProgress(int max,
                            String name)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].startProgress(max, name);
    }
  }


  /**
   * Stop a progress bar.
   */
  public void stopProgress()
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].stopProgress();
    }
  }


  /**
   * Get an output stream to write to.
   *
   * @return Outputsteam supported by the underlying loggers, or null.
   */
  public OutputStream stream()
  {
    OutputStream out;
    for(int i = 0; i < _loggers.length; i++)
    {
      // The first non-null stream wins, in the order the loggers were added. The result is null
      // only if no child has a stream.
      out = _loggers[i].stream();
      if(null != out)
      {
        return out;
      }
    }
    return null;
  }


  /**
   * Log a warning line of text.
   * @param s Line to be output
   */
  public void warning(String s)
  {

    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].warning(s);
    }
  }


  /**
   * Set the progressbar to use for managed progress bars.
   */
  @Override
  public void setProgressBar(JProgressBar bar)
  {
    // Every child gets the same bar. Children that keep Logger's default ignore it.
    for(int i = 0; i < _loggers.length; i++)
    {
      _loggers[i].setProgressBar(bar);
    }
  }

}  // class
