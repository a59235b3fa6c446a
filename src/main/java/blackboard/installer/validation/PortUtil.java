package blackboard.installer.validation;

import blackboard.installer.Installer;

import java.io.IOException;
import java.net.Socket;

public class PortUtil
{

  public PortUtil()
  {
    super();
  }

  public static boolean portInUse(String host, String portString)
  {
    Socket socket = null;
    boolean bInUse = false;
    
    try
    {
      int port = Integer.parseInt(portString);
      socket = new Socket(host, port);
      bInUse = true;
    }
    catch (NumberFormatException nfe)
    {
      // the port should be valid, in any case. so assume it's in use
      bInUse = true;
    }
    catch (IOException ioe)
    {
      // do nothing, we expect to get exceptions here
      bInUse = false;
    }
    catch (Exception e)
    {
      // log any other exceptions
      Installer.logger().error(e);
    }
    finally
    {
      try
      {
        if (null != socket)
          socket.close();
      }
      catch (IOException ioe)
      {
        // just ignore, shouldn't be anything
      }
    }
    
    return bInUse;
  }

}
