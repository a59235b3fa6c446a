/*
 * Base for hooks that InstallerHookManager runs before installation: fixes the type to
 * PRE_INSTALLATION, so subclasses supply only the work and name.
 */
package blackboard.installer.hook;

import blackboard.installer.Installer;

public abstract class PreInstallationHook implements InstallerHook
{
  public HookType getHookType()
  {
    return HookType.PRE_INSTALLATION;
  }
  
  /** {@inheritDoc} */
  public abstract void runHook(Installer installer) throws HookException;
  
  public abstract String getLocalizedHookName();
}
