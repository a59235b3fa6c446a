package blackboard.installer.hook;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

/**
 * Interface defining a Hook that execute as part of the installation process. 
 */
public interface InstallerHook
{
  /**
   * @param installer
   * @throws HookException
   */
  public void runHook(Installer installer) throws HookException;
  
  /**
   * @return The hook type.
   */
  public HookType getHookType();
  
  /**
   * @return A localized hook name. Used only for logging purposes.
   */
  public String getLocalizedHookName();
  
  /** Enumeration of all types that a Hook could be. */
  public enum HookType
  {
    /**
     * Each constant pairs the abstract hook base class with a Strings bundle key. getHookType maps
     * a class back to its constant, so a new hook base class needs a constant here.
     */
    PRE_INSTALLATION(PreInstallationHook.class, "installer.hook.type.preinstallation"),
    POST_INSTALLATION(PostInstallationHook.class, "installer.hook.type.postinstallation");
    
    private Class<?> _hookTypeClass;
    private String _hookTypeName;
    
    HookType(Class<?> hookTypeClass, String localizedNameBundleKey)
    {
      _hookTypeClass = hookTypeClass;
      _hookTypeName = localizedNameBundleKey;
    }
    
    /** @return The type of Hook in a localized String format. */
    public String getLocalizedName()
    {
      // The bundle key is resolved on every call, not when the enum is built.
      return Strings.getString(_hookTypeName);
    }
    
    /** @return The Hook type class. */
    public Class<?> getHookTypeClass()
    {
      return _hookTypeClass;
    }
    
    /**
     * @param typeClass
     *          The Hook type class being queried.
     * @return The Hook type that matches the given <code>typeClass</code>.
     * @throws IllegalArgumentException
     *           if the <code>typeClass</code> is not equal to any HookType.
     */
    public static HookType getHookType(Class<?> typeClass)
    {
      // Matching uses exact class equality. Passing a concrete hook class instead of its abstract
      // base throws IllegalArgumentException.
      for (HookType type : HookType.values())
      {
        if (type.getHookTypeClass().equals(typeClass))
        {
          return type;
        }
      }
      
      throw new IllegalArgumentException("No Hook type matches the given Hook type class.");
    }
  }
}
