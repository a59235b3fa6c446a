package blackboard.installer.setter;

import blackboard.installer.ConcreteClassLoader;
import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class manages all the concrete Setter implementors, provides a means of 
 * determining which Setter sets what property, and an interface for having that
 * setter set the value of a property. It is a singleton.
 */
public class SetterManager {

  /***************************** Fields section ******************************/

  /**
   * A singleton instance of this manager.
   */
  protected static SetterManager _manager = null;
  
  /**
   * This is where we keep information about which setter sets what property.
   * We are using a thread safe implementation for this map.
   */
  private Map<String, Setter> _mapping = null;
  
  private Properties _setByUser = null;
  
  
  /**************************** Method section *******************************/

  /**
   * @return a SetterManager object.
   */
  public static SetterManager manager() throws ClassNotFoundException,
                                               IllegalAccessException,
                                               InstantiationException,
                                               IOException {
    if (null == _manager) {
      _manager = new SetterManager();
    }
    return _manager;
  }

  /**
   * Prevents others from being able to create their own SetterManager objects.
   */
  protected SetterManager() throws ClassNotFoundException,
                                   IllegalAccessException,
                                   InstantiationException,
                                   IOException {
    _setByUser = new Properties();
    _mapping = new Hashtable<String, Setter>();

    // Load all the concrete setters
    List<Setter> setters = ConcreteClassLoader.loadConcreteClasses(Setter.class);
    for (Setter setter : setters) {
      register(setter);
    }
  }
  
  protected void register(Setter setter) {
    List<String> props = setter.properties();
    for (String prop : props) {
       if (_mapping.containsKey(prop)) {
         Installer.logger().warning(
           Strings.formatString(
             "installer.duplicate.setter",
             prop
           )
         );
       }
       _mapping.put(prop, setter);
     }
  }
  
  public void markAsSetByUser(String name) {
   _setByUser.setProperty(name, "true");
  }

  public boolean determineAndSet(String name) {
    try {
      Setter setter = _mapping.get(name);
      if (null == setter) return false;

      String value = Installer.getIfInstantiated(name);
      String isSet = _setByUser.getProperty(name);
      if (null != value && null != isSet && isSet.equals("true")) {
        return true;  // set by user so leave it
      }
      
      value = setter.set(name);
      if (null != value) {
        Installer.setProperty(name, value);
        return true;
      }

      return false;
    }
    catch (Exception e) {
      Installer.logger().error(e);
      return false;
    }
  }

  public String determineProperty(String name) throws Exception {
    Setter setter = _mapping.get(name);
    if (null != setter) {
      return setter.set(name);
    }
    return null;
  }

}
