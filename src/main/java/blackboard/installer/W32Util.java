package blackboard.installer;

import java.io.File;
import java.io.IOException;

/**
 * Registry access through a native library. The static helpers run this class's main in a child
 * JVM and read its printed answer, so the library is only loaded in that child.
 */
public class W32Util
{
  private static final String DLL_NAME = "BbWindowsRegistry";
  private static final String CMD_EXISTS = "registryValueExists";
  private static final String CMD_GETVALUE = "getRegistryValue";

  private static boolean _initialized = false;
  private static W32Util _UTIL = null;

  /**
   * Constructor. Load the windows jni library and make calls against it
   */
  private W32Util()
  {
    // Loads the library at most once per JVM.
    if ( _initialized )
      return;

    _initialized = true;

    System.loadLibrary(DLL_NAME);
  }

  private static void initialize()
  {
    if ( null == _UTIL )
    {
      _UTIL = new W32Util();
    }
  }


  protected static String getRegistryValue( String root, String name )
  {
    try
    {
      return spawn_process(CMD_GETVALUE, root, name);
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }

    return null;
  }

  protected static boolean registryValueExists( String name )
  {
    try
    {
      String result = spawn_process(CMD_EXISTS, name);
      // Only "true", in any case, counts as true. Anything else, including errors, gives false.
      return Boolean.valueOf(result);
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }

    return false;
  }

  private static String spawn_process(String command, String... parameters)  throws IOException, InterruptedException
  {
    // Extract a fresh copy of the DLL
    File file = new File(DLL_NAME + ".dll");
    if ( file.exists() )
      file.delete();

    try
    {
      Installer.archiver().extractFile(file.getName(), ".");
      SystemUtil.deleteOnExit(file);
    }
    catch ( IOException ioe )
    {
      Installer.logger().error(ioe);
      Installer.logger().error(Strings.formatString("installer.cannot.extract.file", file));
    }

    return SystemUtil.spawn_process(command, W32Util.class, parameters);
  }

  private static void output(Object o)
  {
    System.out.print(o.toString());
  }

  public static final void main(String[] args)
  {
    initialize();

    if ( CMD_EXISTS.equals(args[0]) )
    {
      boolean result = _UTIL.w32_registryValueExists(args[1]);
      output(result);
    }
    else if ( CMD_GETVALUE.equals(args[0]) )
    {
      String result = _UTIL.w32_getRegistryValue(args[1], args[2]);
      output(result);
    }
  }

  /**
   * Native method to get the given value from the registry
   * @param key
   * @param value
   * @return the value at the key location
   */
  private native String w32_getRegistryValue( String key, String value );

  /**
   * Native method to determine whether a key exists in the registry
   * @param key
   * @return true if the key exists
   */
  private native boolean w32_registryValueExists( String key );
}
