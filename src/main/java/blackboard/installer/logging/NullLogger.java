package blackboard.installer.logging;

import blackboard.installer.Properties;

import java.io.OutputStream;

/**
 * Logger which does nothing and just accepts incoming calls.
 */
public class NullLogger
  extends Logger
{

  /**
   * Log a properties set.
   * @param p Properties to be output
   */
  protected void log(Properties p)
  {
  }


  /**
   * Log a line of text.
   * @param s Line to be output
   */
  protected void log(String s)
  {
  }


  /**
   * Log a Throwable.
   * @param t Throwable to be output
   */
  protected void log(Throwable t)
  {
  }


  /**
   * Set the current position of the progress bar.
   * @param cur Current position of the progress bar.
   */
  public void setProgress(int cur,
                          String status)
  {
  }


  /**
   * Start a progress bar.
   * @param maximumProgress Maximum value of the progress bar.
   * @param status Name of the progress bar.
   */
  public void startProgress(int maximumProgress,
                            String status)
  {
  }

  /**
   * Stop a progress bar.
   */
  public void stopProgress()
  {
  }


  /**
   * Get an output stream to write to.
   *
   * @return null
   */
  public OutputStream stream()
  {
    // There is no stream, so EchoLogger.stream() tries its next logger. Level-checked calls
    // inherited from Logger still pass their checks, but they end in the empty log methods above.
    return null;
  }
}  // class
