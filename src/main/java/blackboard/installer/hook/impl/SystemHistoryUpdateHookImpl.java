/*
 * After any install type other than report-only or uninstall, records a system history entry
 * through DbInstaller. It puts the platform's JDBC driver jar on the classpath, builds the entry
 * text from the version property, and marks it as an update when the installer base directory
 * already held the app. Failures are logged with a failure message instead of thrown, so this hook
 * does not abort the installation.
 */
package blackboard.installer.hook.impl;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;
import blackboard.installer.db.schema.DbInstallProperties;
import blackboard.installer.db.schema.DbInstaller;
import blackboard.installer.hook.PostInstallationHook;

public class SystemHistoryUpdateHookImpl extends PostInstallationHook
{

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#getLocalizedHookName()
   */
  public String getLocalizedHookName()
  {
    return Strings.getString("installer.hook.update.systemhistory");
  }

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#runHook(blackboard.installer.Installer)
   */
  public void runHook(Installer installer)
  {
    // check if system history is being updated
    if (!Installer.getInstallType().isReportOnly()
        && !Installer.getInstallType().isUninstall())
    {
      String destdir = Installer.destdir();
      // Without a destination directory the driver path cannot be built, so the hook reports
      // failure and stops.
      if (null == destdir)
      {
        Installer.logger().error(Strings.getString("installer.cannot.update.systemhistory"));
        installer.logFailureMessage();
        return;
      }

      String systemlib = destdir + "/systemlib/jdbc/";
      // Example: destdir /opt/app gives /opt/app/systemlib/jdbc/, then each slash is replaced by
      // Installer.SEP.
      systemlib = systemlib.replace('/', Installer.SEP);

      try
      {
        // add JDBC driver classes to classpath so DbInstaller.getInstance() works properly
        if (Properties.osIsWindows())
        {
          SystemUtil.addToClasspath(systemlib + "Merlia.jar");
        }
        else
        {
          SystemUtil.addToClasspath(systemlib + "ojdbc14.jar");
        }

        DbInstaller dbi = DbInstaller.getInstance(new DbInstallProperties(Installer.getReadOnlyProperties()));

        String version = Installer.getProperty("bbconfig.version.number");
        String descr = "Installed";
        String type = "initial";

        // an installer base directory containing the app marks an update
        if ("true".equals(Installer.getProperty("bbinstaller.basedir.contains.app")))
        {
          descr = "Updated to";
          type = "BB_UPDATER";
        }

        // Example: version 9.1 with an app-bearing base directory gives type BB_UPDATER and a
        // description starting "Updated to" and ending "version 9.1"; otherwise the type is
        // initial and the description starts "Installed".
        descr += " Blackboard version " + version;
        dbi.updateSystemHistory(type, descr, version);
      }
      catch (Exception e)
      {
        // ignorable, but log the error so the issue could be addressed, if reported
        Installer.logger().error(e);
        Installer.logger().error(Strings.getString("installer.cannot.update.systemhistory"));
        installer.logFailureMessage();
      }
    }
  }
}
