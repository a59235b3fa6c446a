package blackboard.installer.hook;

import blackboard.installer.ConcreteClassLoader;
import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.util.List;

/**
 * Runs every hook of one type in the order loadConcreteClasses returns them.
 */
public class InstallerHookManager
{
  /**
   * Runs PreInstallHooks
   * @param installer
   * @throws HookException  If any Hook throws a Hook Exception, this exception
   *         is simply passed along to the clients using this Manager (and
   *         consequently, the installer as a whole will fail).
   */
  public static void runPreInstallationHooks(Installer installer) throws HookException
  {
    run(PreInstallationHook.class, installer);
  }

  /**
   * Runs PostInstallationHooks
   * @param installer
   * @throws HookException  If any Hook throws a Hook Exception, this exception
   *         is simply passed along to the clients using this Manager (and
   *         consequently, the installer as a whole will fail).
   */
  public static void runPostInstallationHooks(Installer installer) throws HookException
  {
    run(PostInstallationHook.class, installer);
  }

  private static <T extends InstallerHook> void run(Class<T> hookClass, Installer installer) throws HookException
  {
    List<T> hooks = null;

    try
    {
      //  Gather the Hooks.
      hooks = ConcreteClassLoader.loadConcreteClasses(hookClass);

      // Hooks run one after another. An exception from one skips all later hooks of the same type.
      for(InstallerHook hook : hooks)
      {
        Installer.logger().debug(Strings.formatString("installer.hook.running", hook.getLocalizedHookName()));
        hook.runHook(installer);
      }
    }
    catch (Exception e)
    {
      Installer.logger().error(e);
      // getHookType only succeeds for the two abstract base classes; any other hookClass would
      // throw here and replace the original error.
      Installer.logger().error(
          Strings.formatString("installer.hook.fatal.failure",
              InstallerHook.HookType.getHookType(hookClass).getLocalizedName()));

      // A HookException is rethrown as is to keep its message; any other exception, including one
      // from loading, is wrapped.
      if(e instanceof HookException)
      {
        throw (HookException)e;
      }

      throw new HookException(e);
    }
  }
}
