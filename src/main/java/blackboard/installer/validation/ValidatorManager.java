package blackboard.installer.validation;

import blackboard.installer.ConcreteClassLoader;
import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds one error and a list of warnings per property name, and routes validation to the validator
 * registered for each property.
 */
public class ValidatorManager
{
  private Map<String, String> m_errors = null;
  private Map<String, Vector<String>> m_warnings = null;

  private static ValidatorManager m_manager = null;

  private Map<String, Validator> m_mapping = null;
  private List<Validator> m_validators = null;

  public static ValidatorManager manager()
  {
    return Installer.validator();
  }

  /**
   * Constructor for the manager. Loads all concrete validators and registers
   * them by the properties they handle.
   *
   * @throws ClassNotFoundException
   * @throws IOException
   * @throws IllegalAccessException
   * @throws InstantiationException
   */
  public ValidatorManager() throws ClassNotFoundException, IllegalAccessException, InstantiationException, IOException
  {
    if (null != m_manager)
    {
      throw new InstantiationException(Strings.getString("installer.duplicate.validator.instance"));
    }

    m_mapping = new Hashtable<String, Validator>();
    m_errors = new Hashtable<String, String>();
    m_warnings = new Hashtable<String, Vector<String>>();

    m_validators = ConcreteClassLoader.loadConcreteClasses(Validator.class);
    for (Validator validator : m_validators)
    {
      register(validator);
    }
  }

  /**
   * When two validators claim the same property, the later one in load order replaces the earlier,
   * and only a warning is logged.
   */
  protected void register(Validator validator)
  {
    List<String> props = validator.properties();
    for (String prop : props)
    {
      if (m_mapping.containsKey(prop))
      {
        Installer.logger().warning(Strings.formatString("installer.duplicate.validator", prop));
      }

      m_mapping.put(prop, validator);
    }
  }

  /**
   * Gets the current error string associated with the specified property.
   *
   * @param   property    the property to get the error description for.
   *
   * @return  string      the error string associated with the current property.
   */
  public String getError(String property)
  {
    return m_errors.get(property);
  }

  /**
   * Get rid of the current error, if any, on the specified property.
   *
   * @param property the property to clear
   */
  public void clearError(String property)
  {
    if (null != property)
    {
      m_errors.remove(property);
    }
  }

  /**
   * Add or replace the error on the specified property.
   *
   * @param   property     the property to add or replace the error on.
   * @param   error        the string readable error description to add to property.
   */
  public void setError(String property, String error)
  {
    // Replaces any earlier error, so a property keeps one error at most. A null error throws,
    // because Hashtable rejects null values.
    if (null != property)
    {
      m_errors.put(property, error);
    }
  }

  public Vector<String> getWarnings(String property)
  {
    return m_warnings.get(property);
  }

  public void clearWarnings(String property)
  {
    if (null != property)
    {
      m_warnings.remove(property);
    }
  }

  /**
   * Add a warning to the specified property.
   *
   * @param   property     the property to add the warning to.
   * @param   warning      the string readable warning description to add to property.
   */
  public void setWarning(String property, String warning)
  {
    if (null == property)
    {
      return;
    }

    // The returned vector is the stored one, so callers that change it change the stored warnings.
    Vector<String> list = getWarnings(property);
    if (null == list)
    {
      list = new Vector<String>();
    }

    list.add(warning);
    // The put is needed when the list was just created; for an existing list it is a no-op.
    m_warnings.put(property, list);
  }

  /**
   * Validate the property passed in
   *
   * @param   name          the property to be validated.
   *
   * @return  boolean       true if the property was able to be validated, false otherwise.
   */
  public boolean validate(String name)
  {
    // A property with no registered validator counts as valid.
    boolean result = true;

    Validator validator = m_mapping.get(name);
    if (null != validator)
    {
      result = validator.validate(name);
    }
    else
    {
      Installer.logger().debug(Strings.formatString("installer.no.validator.found", name));
    }

    return result;
  }

  public boolean validate()
  {
    boolean result = true;

    Installer.logger().startProgress(m_validators.size(), Strings.getString("installer.logging.validating"));

    // Every validator runs even after one fails, so all errors are collected before they are
    // shown.
    for (int i = 0; i < m_validators.size(); i++)
    {
      Installer.logger().setProgress(i + 1, null);

      Validator v = m_validators.get(i);
      if (!v.validate())
      {
        result = false;
      }
    }

    Installer.logger().stopProgress();

    // Warnings are shown even when validation already failed. Declining them records an abort
    // error and forces failure.
    if (!displayWarnings())
    {
      Installer.validator().setError(
        "bbinstaller.installation.type", Strings.getString("installer.workflow.user.abort"));
      result = false;
    }

    // Display errors, if any.
    if (!result)
    {
      displayErrors();
    }

    return result;
  }

  private void displayErrors()
  {
    Vector<String> errors = new Vector<String>();

    // Errors appear in Hashtable key order, not in the order they were set.
    for (String key : m_errors.keySet())
    {
      String error = getError(key);
      errors.add(error);
    }

    Installer.workflow().displayErrors(errors);
  }

  private boolean displayWarnings()
  {
    Vector<String> warnings = new Vector<String>();

    for (String key : m_warnings.keySet())
    {
      Vector<String> list = getWarnings(key);
      if (null != list)
      {
        for (String warning : list)
        {
          warnings.add(warning);
        }
      }
    }

    return Installer.workflow().displayWarnings(warnings);
  }

}
