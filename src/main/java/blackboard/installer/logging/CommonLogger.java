package blackboard.installer.logging;

import blackboard.installer.Strings;

/**
 * Common Logger class which extends the purely abstract Logger base class, and 
 * specifically contains routines which are indepent of underlying
 * implementation and can be used as common settings for all loggers.
 * One exampleis providing common progress bar logic
 */
public abstract class CommonLogger
  extends Logger
{

  //***************************************************************************
  // Statics
  //***************************************************************************
  private static final String PROGRESS_CHAR = "#";
  private static final int PROGRESSBAR_SIZE = 50;  // Number of chars

  //***************************************************************************
  // Members
  //***************************************************************************
  /** True if this is a new progressbar. */
  private boolean _progressDirty = false;
  /** Last state that the progress bar was update to. */
  private int _progressLast = 0;
  /** True if progress has been logged since the last newline. */
  private boolean _progressLogged = false;
  /** Size of this progressbar. -1 if not initialized yet. */
  private int _progressSize = -1;
  /** Last status message that was logged */
  private String _lastStatus = Strings.getString("installer.logging.progress");


  /** Constructor. */
  protected CommonLogger()
  {
    super();
  }


  /**
   * Finish the current progress bar line, if one is active, so that the next
   * output starts on a fresh line.
   */
  protected void log()
  {
    // -1 means no bar is active. Marking the bar dirty makes the next setProgress start a fresh
    // line that repeats the status and the marks drawn so far.
    if(-1 != _progressSize)
    {
      _progressDirty = true;
      if(_progressLogged)
      {
        writeln("");
        _progressLogged = false;
      }
    }
  }


  /**
   * Abstract routine for actually writing something.
   * @param s The string to write.
   */
  protected abstract void write(String s);


  /**
   * Abstract routine for actually writing something followed by a newline.
   * @param s The string to write, followed by a newline.
   */
  protected abstract void writeln(String s);


  /**
   * Abstract routine for actually flushing.
   */
  protected abstract void flush();


  //***************************************************************************
  // Logger methods
  //***************************************************************************
  /**
   * Log a line of text.
   * @param s Line to logged
   */
  protected void log(String s)
  {
    if(null == s)
    {
      return;
    }

    //
    // Write to the stream
    //
    log();
    writeln(s);
  }


  /**
   * Set the current position of the progress bar.
   * @param cur Current position of the progress bar.
   * @param status Status message to display.
   */
  public void setProgress(int cur,
                          String status)
  {
    // A size of 0 or less means no bar was started, or max was 0 or 1. Ending the bar here also
    // keeps the division below from dividing by zero.
    if(_progressSize <= 0)
    {
      stopProgress();
      return;
    }

    // Example: max 101 gives size 100, so cur 50 is 50 percent. 100*cur must fit in an int, so cur
    // must stay below about 21 million.
    int percent = (100*cur)/_progressSize;
    int progress_increment = 2;
    // Output changes only in steps of 2 percent. With _progressLast at 10, a percent of 11 writes
    // nothing.
    if(percent < _progressLast + progress_increment)
      return;

    // A new or interrupted bar redraws its prefix with one mark for each 2 percent already
    // reached.
    if(_progressDirty || (_progressLast < progress_increment))
    {
      String bar = _lastStatus +": ";
      for(int i = 0; i < _progressLast; i+= progress_increment)
      {
        bar = bar + PROGRESS_CHAR;
      }
      write(bar);
      _progressDirty = false;
    }

    // _progressLast can pass percent: going from 10 to 13 writes two marks and ends at 14. A full
    // bar is 50 marks.
    while(_progressLast < percent)
    {
      write(PROGRESS_CHAR);
      _progressLast += progress_increment;

      flush();
    }
    _progressLogged = true;
  }


  /**
   * Start a progress bar.
   * @param max Maximum value of the progress bar.
   * @param status Name of the progress bar.
   */
  public void startProgress(int max,
                            String status)
  {
    if(null != status)
    {
      if(!_lastStatus.equals(status))
      {
        _lastStatus = status;
        _progressDirty = true;
      }
    }

    // Stored as max - 1 so that cur = max - 1 reads as 100 percent. Passing -1 ends any active bar
    // through setProgress.
    _progressSize = max;
    if(0 < _progressSize)
    {
      --_progressSize;
    }
    else if(-1 == _progressSize)
    {
      setProgress(0, status);
    }
  }


  /**
   * Stop a progress bar.
   */
  public void stopProgress()
  {
    // The bar's line is closed only if marks were drawn on it.
    if(_progressLast > 0)
    {
      writeln("");
    }
    _progressDirty = false;
    _progressLast = 0;
    _progressSize = -1;
  }
}  // class
