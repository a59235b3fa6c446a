/*
 * Base logging helper that prefixes error and debug messages and passes them to a pluggable
 * Logger, printing to standard output when that logger is null. TimingLogger logs a start line,
 * then the elapsed milliseconds when stopped.
 */
package blackboard.installer.db.schema;

import blackboard.installer.logging.Logger;
import blackboard.installer.logging.NullLogger;

public class DbSchemaLogger
{
  /**
   * Debug messages are printed unless setDebug(false) is called.
   */
  protected boolean _debug = true;
  protected Logger _logger = new NullLogger();
  
  public void setDebug(boolean debug)
  {
    _debug = debug;
  }

  public void setLogger(Logger logger)
  {
    _logger = logger;
  }

  /**
   * Logs an error message.
   * 
   * @param str
   *          the message to log.
   */
  public synchronized void logError(String str)
  {
    logInfo("!! " + str);
  }

  /**
   * Logs a debug message.
   * 
   * @param str
   *          the message to log.
   */
  public synchronized void logDebug(String str)
  {
    if (_debug)
      logInfo("    == " + str);
  }

  /**
   * Logs an informational message.
   * 
   * @param str
   *          the message to log.
   */
  public synchronized void logInfo(String str)
  {
    // A null logger, set through setLogger(null), sends output to standard output.
    if (null != _logger)
      _logger.info(str);
    else
      System.out.println(str);
  }

  protected TimingLogger startTimingLogger(String message)
  {
    TimingLogger tl = new TimingLogger(this, message);
    // The timer is already started here, so callers only need to call stop.
    tl.start();
    return tl;
  }

  protected static class TimingLogger
  {
    private DbSchemaLogger _dbSchemaLogger;
    private String _message;
    private long _start;
    private long _end;

    protected TimingLogger(DbSchemaLogger dbSchemaLogger, String message)
    {
      _dbSchemaLogger = dbSchemaLogger;
      _message = message;
    }

    protected void start()
    {
      _dbSchemaLogger.logInfo("Starting:  " + _message);
      // The clock is read after the start line is logged, so the logging time itself is not
      // measured.
      _start = System.currentTimeMillis();
    }

    protected void stop()
    {
      _end = System.currentTimeMillis();
      _dbSchemaLogger.logInfo("Completed: " + _message + " after " + (_end - _start) + "ms");
    }
  }
  
}
