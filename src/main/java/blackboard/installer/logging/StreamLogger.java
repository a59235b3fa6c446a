package blackboard.installer.logging;

import blackboard.installer.Properties;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Logger which writes to the abstract representation of a stream.
 * Fairly simple logger
 *
 */
public class StreamLogger
  extends CommonLogger
{

  //***************************************************************************
  // Members
  //***************************************************************************
  /** Stream this logger writes to. */
  protected PrintStream _stream = null;


  //***************************************************************************
  // Methods
  //***************************************************************************
  /**
   * Constructor setting the underlying stream being written to.
   *
   * @param ps PrintStream to initialize this logger with
   */
  public StreamLogger(PrintStream ps)
  {

    // ps is not checked. A null stream makes every write throw NullPointerException.
    this._stream = ps;
  }


  /**
   * Write a plain chunk of text.
   *
   * @param s String to be output
   */
  @Override
  protected void write(String s)
  {
    // No newline is added, so progress marks stay on one line.
    this._stream.print(s);
  }


  /**
   * Write chunk of text followed by a newline.
   *
   * @param s String to be output
   */
  @Override
  protected void writeln(String s)
  {

    this._stream.println(s);
  }


  /**
   * Flush the stream.
   */
  @Override
  protected void flush()
  {
    this._stream.flush();
  }


  /**
   * Log a properties set.
   *
   * @param p Properties to be output
   */
  @Override
  protected void log(Properties p)
  {

    //
    // Finish the progress bar, if there is one
    //
    log();

    //
    // Write to the stream
    //
    p.list(this._stream);
  }


  /**
   * Log a Throwable.
   *
   * @param t Throwable to be output
   */
  @Override
  protected void log(Throwable t)
  {


    //
    // Finish the progress bar, if there is one
    //
    log();

    //
    // Write to the stream
    //
    t.printStackTrace(this._stream);
  }


  /**
   * Change the underlying stream being output to.
   *
   * @param ps PrintStream which will receive logging output
   */
  protected void setStream(PrintStream ps)
  {
    if(null != this._stream)
    {
      this._stream.flush();
      // The logger owns its stream: replacing it closes the old one, even System.out if that was
      // passed in.
      this._stream.close();
    }

    this._stream = ps;
  }


  /**
   * Get an output stream to write to.
   *
   * @return Outputsteam supported by the underlying stream.
   */
  @Override
  public OutputStream stream()
  {
    // This is null after setStream(null).
    return this._stream;
  }

}  // class
