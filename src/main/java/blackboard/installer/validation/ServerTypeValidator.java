/*
 * Normalizes the server type setting by parsing it with ServerType.fromString and writing back the
 * enum constant's name when the stored text differs. It never rejects a value, and other
 * properties are only logged.
 */
package blackboard.installer.validation;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.config.dropdown.ServerType;

import java.util.Arrays;
import java.util.List;

public class ServerTypeValidator extends Validator
{
  private static final List<String> PROPERTIES = Arrays.asList("bbconfig.server.type");
  
  @Override
  public List<String> properties()
  {
    return PROPERTIES;
  }

  @Override
  public boolean validate(String property)
  {
    if (property.equals("bbconfig.server.type"))
    {
      String choice = Installer.getProperty(property);
      ServerType type = ServerType.fromString(choice);
      // The property is rewritten only when the parsed constant's name differs from the stored
      // text, such as a different spelling of the same type.
      if (!type.name().equals(choice))
      {
        // store the enum name instead of the given form
        Installer.setProperty("bbconfig.server.type", type.name());
      }
      return true;
    }
    
    Installer.logger().warning(Strings.formatString("installer.validate.unknown.property", property));
    return true;
  }
  
}
