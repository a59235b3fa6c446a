/*
 * During updates only, runs the post-update custom SQL for each file system after installation,
 * wrapping any failure in a HookException that InstallerHookManager passes on to fail the
 * installer; other install types do nothing.
 */
package blackboard.installer.hook.impl;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.hook.HookException;
import blackboard.installer.hook.PostInstallationHook;

public class XythosPostUpdateHook extends PostInstallationHook
{

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#getLocalizedHookName()
   */
  public String getLocalizedHookName()
  {
    return Strings.getString("installer.hook.xythos.post_update");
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
        // PostUpdate selects the post_update_sql name passed to DbSchemaUpdater.executeCustomSql.
        XythosUpdateUtil.executeUpdates(XythosUpdateUtil.UpdateType.PostUpdate);
      }
      catch (Exception e)
      {
        throw new HookException(e);
      }
    }
  }
}
