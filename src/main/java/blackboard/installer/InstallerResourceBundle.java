package blackboard.installer;

import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class enables Blackboard to set a parent <code>ResourceBundle</code>
 * within the host application.
 *
 */
public class InstallerResourceBundle extends ResourceBundle {
  private PropertyResourceBundle _bundle = null;
  private PropertyResourceBundle _parent = null;

  /**
   * Create a new <code>InstallerResourceBundle</code> object.
   *
   * @param bundle a <code>ResourceBundle</code> object
   */
  public InstallerResourceBundle(ResourceBundle bundle) {
    // The cast lets handleGetObject be called directly, because PropertyResourceBundle makes it
    // public. Any other kind of bundle fails here with ClassCastException.
    _bundle = (PropertyResourceBundle) bundle;
  }

  /**
   * Set the parent <code>ResourceBundle</code> of this object.
   *
   * @param parent the bundle from the host application
   */
  public void setParentBundle(ResourceBundle parent) {
    _parent = (PropertyResourceBundle) parent;
  }

  /**
   * Return the resource bundle specified at construction time.
   *
   * @return ResourceBundle
   */
  public ResourceBundle getBundle() {
    return _bundle;
  }

  /**
   * @see java.util.ResourceBundle#getKeys()
   */
  public Enumeration<String> getKeys() {
    // Only the wrapped bundle's keys are listed. Keys found only in the parent never appear here.
    return _bundle.getKeys();
  }

  /**
   * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
   *
   * Attempt to retrieve the key from the bundle specified at construction
   * time and, should that fail, from the parent bundle (if one has been
   * specified).
   */
  protected Object handleGetObject(String key) {
    Object o = _bundle.handleGetObject(key);

    // The parent is asked only when the own bundle has no value. With no parent set, a missing key
    // yields null.
    if (null == o && (null != _parent)) {
      o = _parent.handleGetObject(key);
    }

    return o;
  }
}
