package blackboard.installer.setter;

import java.util.List;

/**
 * An object that wants to be involved in the process of calculating values for
 * one or more properties may implement this interface. The object can notify
 * the installer that it wants to be involved with calculating values by
 * registering with the setter manager the names of all the properties that it
 * knows how to help set.
 *
 */
public interface Setter {

  /**
   * @return the names of properties that this setter knows how to set.
   */
  public List<String> properties();
  
  /**
   * @param property the name of a property whose value we wish to obtain.
   *                 Callees are guaranteed that this parameter will be
   *                 in the list returned by their "properties()" method.
   * @return null, if no value could be found for the named property. A
   *               string containing a value otherwise.
   */
  public String set(String property) throws Exception;
}
