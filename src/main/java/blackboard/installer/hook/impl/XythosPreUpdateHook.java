/*
 * During updates only, runs the pre-update custom SQL for each file system before installation;
 * any failure becomes a HookException, which InstallerHookManager passes on so the installer
 * fails.
 */
package blackboard.installer.hook.impl;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.hook.HookException;
import blackboard.installer.hook.PreInstallationHook;

public class XythosPreUpdateHook extends PreInstallationHook
{
  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#getLocalizedHookName()
   */
  public String getLocalizedHookName()
  {
    return Strings.getString("installer.hook.xythos.pre_update");
  }

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#runHook(blackboard.installer.Installer)
   */
  public void runHook(Installer installer) throws HookException
  {
    if (Installer.getInstallType().isUpdate())
    {
      try
      {
        // PreUpdate selects the pre_update_sql name passed to DbSchemaUpdater.executeCustomSql.
        XythosUpdateUtil.executeUpdates(XythosUpdateUtil.UpdateType.PreUpdate);
      }
      catch (Exception e)
      {
        throw new HookException(e);
      }
    }
  }

}
