package blackboard.installer.logging;

import blackboard.installer.Properties;
import blackboard.platform.config.BbConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**  
 * Create a Logger that writes to a file using NIO.
 *
 */
public class FileLoggerNIO
  extends CommonLogger
{

  /** The output stream */
  private FileOutputStream _fos;
  
  /** The NIO channel */
  private FileChannel _logFileChannel;
  
  /** The NIO buffer */
  private ByteBuffer _buf;
  
  /** size of the buffer  */
  private static final int BUFFER_SIZE_BYTES = 2048;
  
  /** Newline string - Platform independent. */
  private static final String _newline =
      System.getProperty("line.separator", "\n");

  
  /**
   * Constructor. Appends to end of file
   *
   * @param filename Filename to open for logging.
   * @throws FileNotFoundException
   * @throws IOException 
   */
  public FileLoggerNIO(String filename) throws FileNotFoundException, IOException
  {

    /*
     * Logging writes are appended
     */
    File logfile = new File(filename);
    // Append mode puts every channel write at the current end of the file.
    this._fos = new FileOutputStream(logfile, true);

    /* 
     * Keep a handle on the file channel 
     */
    this._logFileChannel = _fos.getChannel();
    
    /* 
     * Allocate the buffer to store data before sending it to the channel.
     *
     * Strings bigger than BUFFER_SIZE_BYTES are written in chunks; 
     * see write().
     */
    this._buf = ByteBuffer.allocate(BUFFER_SIZE_BYTES);

  }  

  /**
   * write to a channel using NIO.
   *
   * @param s String to be output
   */
    protected void write(String s)
  {
    
    // We will make attemp to write to channel

    try
    {
    
      
      // Clear the buffer 
      _buf.clear();
      
      // Get the string byte values  
      byte[] b = s.getBytes(BbConfig.ENCODING);

      // After clear() this is the full 2048 bytes. On the short path, rewind and limit restrict
      // the write to exactly the new bytes. Any failure in this method, including an unknown
      // BbConfig.ENCODING, is printed to standard error and the text is dropped.
      int chunkSize = _buf.remaining();

      // Place data in the buffer  
      if (b.length <= chunkSize)
      {
        // Put the bytes in the buffer    
        _buf.put(b, 0, b.length);
        
        // Rewind back to the beginning
        _buf.rewind();
        
        // Set the buffer size    
        _buf.limit(b.length);

        // Now write the buffer to the channel
        _logFileChannel.write(_buf);
      }
      else
      {
        //  The data being processed may ve too large for the buffer.  
        //  So use the buffer to store the data until it gets too full  
        //  and then write the data to the channel.    
        int offset = 0;
        // Longer strings go out in chunks of at most 2048 bytes: 5000 bytes are written as 2048,
        // 2048 and 904.
        while (offset < b.length)
        {
          // Set the chunk size
          chunkSize =
              ((chunkSize > (b.length - offset)) ? (b.length - offset) : chunkSize);
          
          // Put some bytes in the buffer
          _buf.put(b, offset, chunkSize);
          
          // Rewind back to the beginning        
          _buf.rewind();
          
          // Set the buffer size    
          _buf.limit(chunkSize);

          // Write the buffer to the channel
          _logFileChannel.write(_buf);
          
          // Clear the buffer 
          _buf.clear();
          
          // Sync the offset                 
          offset = offset + chunkSize;

          // Now reset the buffer to tell ushow many bytes it can store before 
          // writting to the channel
          chunkSize = _buf.remaining();
     
        }
      }
    }
    catch (Exception e)
    {
      // Something happened
      e.printStackTrace();
    }
  }

  /**
   * Write chunk of text
   *
   * @param s String to be output; a newline is appended if it does not end in one
   */
  @Override
  protected void writeln(String s)
  {

    //
    // Ensure that the string ends in a newline
    //
    if(!s.endsWith(_newline))
    {
      // A null s throws here, but CommonLogger.log(String) drops null before it reaches writeln.
      // An empty string writes just the line separator.
      s += _newline;
    }

    write(s);
  }

  /**
   * Flush the stream. not implemented
   */
  @Override
  protected void flush()
  {
  }
  
  /**
   * Log a properties set.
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
    PrintStream ps = new PrintStream(_fos);
    // Properties and throwables go straight to _fos, not through the channel buffer. The
    // PrintStream is left open because closing it would close _fos.
    p.list(ps);
  }


  /**
   * Log a Throwable.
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
    PrintStream ps = new PrintStream(_fos);
    t.printStackTrace(ps);
  }


  /**
   * Get an output stream to write to.
   *
   * @return Outputstream supported by the underlying stream.
   */
  @Override
  public OutputStream stream()
  {
    // Bytes written to this stream also bypass the progress-line handling.
    return this._fos;
  }

}  // class
