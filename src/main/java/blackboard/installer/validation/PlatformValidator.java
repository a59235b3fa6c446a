/*
 * Checks that the operating system matches the target platform recorded in os-level.properties
 * inside the installer archive. It fails when the file cannot be read, when the key is missing, or
 * when the target is not a case-insensitive substring of the OS name. No error messages are
 * recorded. targetPlatform() returns "Unknown" until a target has been read.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Properties;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class PlatformValidator extends Validator
{
  private static final List<String> _properties = new Vector<String>();
  private static String _targetPlatform = "Unknown";
  
  @Override
  public List<String> properties()
  {
    return _properties;
  }
  
  @Override
  public boolean validate(String setting)
  {
    return validate();
  }
  
  @Override
  public boolean validate()
  {
    Properties props;
    try
    {
      props = Installer.archiver().readProperties("os-level.properties");
      String target = props.getIfInstantiated("installer.target.platform");
      if (null == target)
      {
        return false;
      }
      // Stored before the comparison, so targetPlatform() reports the target even when the OS does
      // not match.
      _targetPlatform = target;
      
      String src = Properties.OS().toLowerCase();
      if (-1 == src.indexOf(_targetPlatform.toLowerCase()))
      {
        return false;
      }
    }
    catch (IOException e)
    {
      return false;
    }
    
    return true;
  }
  
  public static String targetPlatform()
  {
    return _targetPlatform;
  }
}
