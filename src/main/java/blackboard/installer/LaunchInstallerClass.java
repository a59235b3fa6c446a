/*
 * Parses command-line arguments into install parameters, builds an Installer and runs a report, an
 * uninstall or an install into the destination directory, then passes through cleanup, which folds
 * the installer's own exit status into the return code and moves the run's log into the
 * destination's logs directory. Graphics support is probed through SystemUtil.spawn_process with
 * the isGraphicsEnabled command and this class, whose main answers that command by trying to
 * create a JFrame and printing the outcome. Without graphics, a Swing UI request falls back to
 * text and AWT headless mode is set. helpOptions supplies the usage text given to the parameter
 * parser.
 */
package blackboard.installer;

import blackboard.installer.logging.Logger;
import blackboard.installer.ui.UIFactory;

import java.io.File;

import javax.swing.JFrame;

public class LaunchInstallerClass {
  private static final String CMD_GRAPHICS_ENABLED = "isGraphicsEnabled";

  protected static int runInstaller(String[] args) {
    InstallParameters params = new InstallParameters(args, helpOptions());
    int result = InstallParameters.EXIT_SUCCESS;
    Installer inst = null;

    try {

      // fall back from the graphical UI to the commandline UI
      if (!graphicsEnabled() && UIFactory.UI_TYPE_SWING == params.getUiType()) {
        // Without graphics, a request for the graphical UI is switched to the commandline UI.
        // Other UI types are left as they are.
        params.setUiType(UIFactory.UI_TYPE_TEXT);
      }

      inst = new Installer(params.getConfig(),
                           params.getUiType(),
                           params.getLoglevel(),
                           params.getLocale());
      // The headless flag from the command line marks the run as unattended.
      inst.setUnattended(params.isHeadless());

      // Report takes precedence over uninstall, and either one over install.
      if (params.isReport()) {
        inst.report(params.getDestdir(), true);
      } else if (params.isUninstall()) {
        inst.uninstall(params.getDestdir(), true);
      } else {
        inst.install(params.getDestdir(), true);
      }
    } catch(Throwable t) {

      // When the Installer constructor itself threw, the trace goes to standard error as well as
      // to the default log file.
      if (null == inst) {
        t.printStackTrace();
      }

      Logger.defaultLogger("bb-installer-log.txt").error(t);
      result = InstallParameters.EXIT_FAILURE;
    } finally {
      // Cleanup runs on success and failure alike, and its return value replaces result.
      result = cleanup(inst, result);
    }

    return result;
  }

  public static int cleanup(Installer inst, int result) {

    // With no installer there is no log to move, so failure is returned at once.
    if (null == inst) {
      return InstallParameters.EXIT_FAILURE;
    }

    // A false exit status turns a success code into failure; an existing failure is never turned
    // back into success.
    if (!inst.exitStatus()) {
      result = InstallParameters.EXIT_FAILURE;
    }

    // With SEP as "/", destdir "/usr/bb" and log "/tmp/install.log", dest becomes
    // "/usr/bb/logs/install.log".
    File log = new File(inst.getLogFilename());
    File dest = new File(Installer.destdir() + Installer.SEP +
                         "logs" + Installer.SEP + log.getName());

    // remove the UI window before closing the loggers.
    if (null != Installer.workflow()) {
      Installer.workflow().hideUI();
    }

    // The loggers are closed before the log file is appended and removed below.
    Installer.closeLoggers();

    // run finalization and garbage collection before moving the log file
    System.runFinalization();
    // Only the local parameter is cleared; the caller's reference is unaffected.
    inst = null;
    System.runFinalization();
    System.gc();

    // The original log is deleted only when appending it to the destination succeeded, so a failed
    // append leaves it in place.
    if (SystemUtil.appendFile(log, dest)) {
      SystemUtil.removeFile(log);
    }

    return result;
  }

  public static boolean graphicsEnabled() {
    boolean enabled = false;

    try {
      // Only the exact output "true" counts as graphics being available.
      String result = SystemUtil.spawn_process(CMD_GRAPHICS_ENABLED,
                                               LaunchInstallerClass.class,
                                               (String[]) null);
      enabled = "true".equals(result);
    } catch (Exception e) {
      // Any failure to spawn or read the probe counts as no graphics.
      enabled = false;
    }

    // if graphics aren't enabled then enforce Java's headless mode
    if (!enabled) {
      System.setProperty("java.awt.headless", "true");
    }

    return enabled;
  }

  /**
   * For the isGraphicsEnabled command it prints true or false; any other first argument, or none,
   * is reported on standard error.
   */
  public static final void main(String[] args) {
    if ((args.length > 0)
        && CMD_GRAPHICS_ENABLED.equals(args[0])) {
      boolean result = false;

      try {
        // Constructing a frame throws HeadlessException when no display is available, which the
        // catch turns into false; the frame is never shown.
        new JFrame("");
        result = true;
      } catch (Throwable t) {
        result = false;
      }

      System.out.println(result);
    } else {
      // With no arguments this prints "Unknown command: " followed by nothing.
      System.err.println("Unknown command: " + (args.length > 0 ? args[0] : ""));
    }
  }

  /**
   * Each line ends with the platform line separator from Properties.EOL, and only the title is
   * localized through Strings.
   */
  protected static String helpOptions() {
    StringBuffer help = new StringBuffer();

    help.append( Strings.getString("installer.installer.bare.title") + Properties.EOL());
    help.append( Properties.EOL());
    help.append( "This installer can be used to install, update or uninstall" + Properties.EOL());
    help.append( "the Blackboard Academic Suite. It can also upgrade your current" + Properties.EOL());
    help.append( "Blackboard license." + Properties.EOL());
    help.append( Properties.EOL());
    help.append( "Run: java -jar bb-as-<platform>-<version>.jar" + Properties.EOL());
    help.append( "     -config <FILE> -gui [-h | -help] -quiet -uninstall DESTINATION" + Properties.EOL());
    help.append( Properties.EOL());
    help.append( "-config <FILE> Read options from the specified config file." + Properties.EOL());
    help.append( "-debug         Enable verbose output logging in the log file." + Properties.EOL());
    help.append( "-gui           Launch the graphical installer UI." + Properties.EOL());
    help.append( "-h | -help     Display this help." + Properties.EOL());
    help.append( "-quiet         Run an unattended install. All properties must be specified and valid." + Properties.EOL());
    help.append( "-report        Generate update report; does not make any changes to current installation." + Properties.EOL());
    help.append( "-text          Launch the commandline installer UI." + Properties.EOL());
    help.append( "-uninstall     Run an unattended uninstallation." + Properties.EOL());
    help.append( Properties.EOL());
    help.append( "DESTINATION    Install to the specified directory." + Properties.EOL());
    help.append( Properties.EOL());

    return help.toString();
  }
}
