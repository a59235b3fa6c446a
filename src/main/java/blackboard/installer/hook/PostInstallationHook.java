/*
 * Base for hooks that InstallerHookManager runs after installation: fixes the type to
 * POST_INSTALLATION, leaving the work and name to subclasses.
 */
package blackboard.installer.hook;

import blackboard.installer.Installer;

public abstract class PostInstallationHook implements InstallerHook
{
  public HookType getHookType()
  {
    return HookType.POST_INSTALLATION;
  }
  
  public abstract void runHook(Installer installer) throws HookException;
  
  public abstract String getLocalizedHookName();
}
