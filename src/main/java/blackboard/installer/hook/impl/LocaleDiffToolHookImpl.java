package blackboard.installer.hook.impl;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.hook.HookException;
import blackboard.installer.hook.PostInstallationHook;

import java.io.IOException;

/**
 * Diffs language packs only when a subset may have been installed.
 */
public class LocaleDiffToolHookImpl extends PostInstallationHook
{

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#getLocalizedHookName()
   */
  public String getLocalizedHookName()
  {
    return Strings.getString("installer.hook.locale.diff.tool");
  }

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#runHook(blackboard.installer.Installer)
   */
  public void runHook(Installer installer) throws HookException
  {
    if (Installer.getInstallType().isFullInstall()
      || Installer.getInstallType().isAppserverOnly())
    {
      // all selectable language packs are expected to be installed during
      // full installs and appserver-only installs
      return;
    }
    else if (Installer.archiver().isLiteInstaller())
    {
      // no language packs for the lite installer, so simply return
      return;
    }
    // else, only a subset or none have been installed
    
    try
    {
      // A nonzero exit code from the backend target and an IOException both fail with the same
      // localized message, which stops any later post-installation hooks.
      int result = installer.runBackendTarget("diff-language-pack");
      if (0 != result)
      {
        throw new HookException(Strings.getString("installer.hook.languagepack.failure"));
      }
    }
    catch (IOException ioe)
    {
      throw new HookException(Strings.getString("installer.hook.languagepack.failure"), ioe);
    }
  }

}
