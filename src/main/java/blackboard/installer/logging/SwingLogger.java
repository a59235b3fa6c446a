package blackboard.installer.logging;

import blackboard.installer.Properties;

import java.io.OutputStream;

import javax.swing.JProgressBar;

/**
 * Special logger for use with echo loggers.  This hooks in a JProgressBar
 * for progress display and logs text to a stream logger.
 */
public class SwingLogger
  extends Logger
{

  /** Progress bar used in the progress status loggers. */
  JProgressBar _progressBar = null;

  /** Logger which actually logs everything to a stream */
  Logger _logger = null;


  /**
   * Default constructor, which makes a logger which is a 
   * StreamLogger - writes to standard out (System.out).
   *
   */
  public SwingLogger()
  {
    // Text always goes to standard output. Only progress goes to a bar, once one is set.
    this._logger = new StreamLogger(System.out);
  }


  /**
   * Set the loglevel for this logger.
   * @param loglevel New loglevel to log, or lower.
   */
  @Override
  public void setLoglevel(int loglevel)
  {

    // Text is filtered by this logger's level, because log() hands it to the inner logger without
    // a second check. The inner level is kept equal anyway.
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

    this._logger.log(p);
  }


  /**
   * Log a line of text.
   * @param s Line to be output
   */
  @Override
  protected void log(String s)
  {

    this._logger.log(s);
  }


  /**
   * Log a Throwable.
   * @param t Throwable to be output
   */
  @Override
  protected void log(Throwable t)
  {

    this._logger.log(t);
  }


  /**
   * Stop a progress bar.
   *
   * Only the stream logger is stopped; a progress bar is left as it is.
   */
  @Override
  public void stopProgress()
  {
    // With a bar set, the bar keeps showing its last state.
    if(null == this._progressBar)
    {
      this._logger.stopProgress();
      return;
    }
  }


  /**
   * Set the progress bar to be controlled.
   *
   * @param progressBar Swing progress bar to be updated.
   */
  @Override
  public void setProgressBar(JProgressBar progressBar)
  {
    this._progressBar = progressBar;
    // A null bar throws here. The bar stays indeterminate until startProgress gives it a maximum.
    this._progressBar.setIndeterminate(true);
    this._progressBar.setStringPainted(true);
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
    if(null == this._progressBar)
    {
      this._logger.startProgress(maximumProgress, status);
      return;
    }
    // A null status, as ProxyLogger.monitor sends, makes a string-painted JProgressBar show its
    // percentage.
    this._progressBar.setString(status);
    // -1 means an unknown total. Any other value, including 0, becomes the maximum.
    if(-1 != maximumProgress)
    {
      this._progressBar.setIndeterminate(false);
      this._progressBar.setMaximum(maximumProgress);
    }
    else
    {
      this._progressBar.setIndeterminate(true);
    }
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
    if(null == this._progressBar)
    {
      this._logger.setProgress(cur, status);

      return;
    }
    this._progressBar.setString(status);
    // JProgressBar clamps values that fall outside its minimum and maximum.
    this._progressBar.setValue(cur);
  }


  /**
   *
   * @return Stream from the underlying stream.
   */
  @Override
  public OutputStream stream()
  {

    // Even with a bar set, this stays the stream of the standard-output logger.
    return this._logger.stream();
  }

}  // class
