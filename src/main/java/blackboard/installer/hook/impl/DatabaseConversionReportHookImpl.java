/*
 * Before an update, runs the database validation under the report install type and fails the hook
 * if validation fails or throws, so the update does not go ahead. For any install type that is not
 * an update it does nothing.
 */
package blackboard.installer.hook.impl;

import blackboard.installer.InstallType;
import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;
import blackboard.installer.hook.HookException;
import blackboard.installer.hook.PreInstallationHook;
import blackboard.installer.validation.DatabaseDetailsValidator;

import java.io.File;

public class DatabaseConversionReportHookImpl extends PreInstallationHook
{

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#getLocalizedHookName()
   */
  public String getLocalizedHookName()
  {
    return Strings.getString("installer.hook.database.conversion.report");
  }

  /*
   * (non-javadoc)
   *
   * @see
   * blackboard.installer.hook.InstallerHook#runHook(blackboard.installer.Installer
   * )
   */
  public void runHook(Installer installer) throws HookException
  {
    boolean safeToUpdate = true;
    InstallType installType = Installer.getInstallType();
    if (installType.isUpdate())
    {
      try
      {
        // The install type is switched to the report option only for the validation and restored
        // in finally, so later steps see the original type even when validation throws.
        Installer.setInstallType("installer.installoption.report");

        DatabaseDetailsValidator ddv = new DatabaseDetailsValidator();
        
        if (!ddv.runDatabaseValidation())
        {
          safeToUpdate = false;
          installer.logFailureMessage();
        }
        else
        {
          // When validation passes, update-report.log is scheduled for deletion at exit; when it
          // fails the file is kept.
          SystemUtil.deleteOnExit(new File("update-report.log"));
        }
      }
      catch (Exception e)
      {
        // something unexpected happened, so play it safe and assume failure
        safeToUpdate = false;
        Installer.logger().error(e);
        installer.logFailureMessage();
      }
      finally
      {
        Installer.setInstallType(installType.toString());
      }
    }
    
    // A HookException thrown here is passed on by InstallerHookManager, which makes the installer
    // as a whole fail.
    if (!safeToUpdate)
    {
      throw new HookException();
    }
  }

}
