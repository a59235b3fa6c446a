package blackboard.installer.validation;

import blackboard.installer.BbConfig;
import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * This class validates properties and records errors and warnings for them.
 */
public abstract class Validator
{
  public abstract List<String> properties();

  /**
   * validate property value setting.
   * 
   * @param property property name
   * @return true if valid, false if there are errors
   */
  protected abstract boolean validate(String property);


  /**
   * validate all property setting.
   * 
   * @return true if valid, false if there are errors
   */
  protected boolean validate()
  {
    boolean result = true;

    for (String property : properties())
    {
      if (!validate(property))
      {
        String value = Installer.getProperty(property);
        String error = ValidatorManager.manager().getError(property);
        if (null != error) {
          Installer.logger().info(error);
        }
        Installer.logger().info(Strings.formatString("installer.validation.failed.for", property, value));
        result = false;
      }
    }
    return result;
  }
  
  /**
   * Set error message for property
   * 
   * @param property property name
   * @param error error message for property
   */
  protected void setError(String property, String error)
  {
    ValidatorManager.manager().setError(property, error);
  }

  /**
   * Set warning message for property
   * 
   * @param property property name
   * @param warning warning message for property
   */
  protected void setWarning(String property, String warning)
  {
    ValidatorManager.manager().setWarning(property, warning);
  }
  
  protected void setEmptyPropertyError(String property) 
  {
    String errorMsg = Strings.formatString("installer.empty.value", BbConfig.getLabel(property));
    ValidatorManager.manager().setError(property, errorMsg);
  }
  
  protected boolean isEmptyPropertyValue(String propertyValue) {
    return StringUtil.isEmpty(propertyValue);
  }
}
