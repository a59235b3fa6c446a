package blackboard.installer;

import blackboard.installer.logging.Logger;
import blackboard.installer.ui.UIFactory;

import java.text.MessageFormat;

/**
 * Parse the command line parameters for the Blackboard Installer.
 */
public class InstallParameters {

  /**
   * Process exit status on failure; POSIX shells report System.exit(-1) as 255.
   */
  public final static int EXIT_FAILURE = -1;
  public final static int EXIT_SUCCESS = 0;

  private String _destdir = null;
  private String _config = null;
  private String _locale = "en_US";
  private boolean _headless = false;
  private boolean _report = false;
  /**
   * Defaults to UI_TYPE_SWING, so -gui only restates the default; -text is the only way to get
   * UI_TYPE_TEXT.
   */
  private int _uiType = UIFactory.UI_TYPE_SWING;
  private boolean _uninstall = false;
  /**
   * Starts at LOG_INFO; only -debug lowers it to LOG_DEBUG.
   */
  private int _loglevel = Logger.LOG_INFO;

  /**
   * Process the command line arguments to the Installer.
   *
   * @param args command line arguments
   * @param helpOptions options output message
   */
  public InstallParameters(String[] args, String helpOptions) {

    /**
     * Walk the command line arguments looking for the
     * parameters the Installer accepts.  Anything that is
     * not an option is taken as the destination directory.
     */
    for (int i = 0; i < args.length; i++) {
      // Only option names match without regard to case; the destination directory and option
      // values are taken from args[i] with their case kept.
      String arg = args[i].toLowerCase();
      if (arg.equals("-config")) {
        // A missing value ends the run; a following token that starts with "-" is still consumed
        // as the value, not parsed as an option.
        if (args.length > (i + 1)) {
          // The pre-increment consumes the value so the loop does not read it again as an option
          // or as the destination directory.
          setConfig(args[++i]);
        } else {
          Logger.defaultLogger(Installer.DEFAULT_LOGFILE).error(
              Strings.getString("installer.no.configfile.specified"));
          System.exit(EXIT_FAILURE);
        }
      } else if (arg.equals("-debug")) {
        setLoglevel(Logger.LOG_DEBUG);
      } else if (arg.equals("-gui")) {
        setUiType(UIFactory.UI_TYPE_SWING);
      } else if (arg.equals("-help") ||
          arg.equals("-h")) {
        Logger.defaultLogger(Installer.DEFAULT_LOGFILE).info(helpOptions);
        // Exits at once, so options after -help are never read.
        System.exit(EXIT_SUCCESS);
      } else if (arg.equals("-quiet")) {
        setHeadless(true);
      } else if (arg.equals("-locale")) {
        if (args.length > (i + 1)) {
          setLocale(args[++i]);
        } else {
          Logger.defaultLogger(Installer.DEFAULT_LOGFILE).error(
              Strings.getString("installer.no.locale.specified"));
          System.exit(EXIT_FAILURE);
        }
      } else if (arg.equals("-report")) {
        // Report implies headless; no option turns headless back off, so "-report -gui" stays
        // headless.
        setHeadless(true);
        setReport(true);
      } else if (arg.equals("-text")) {
        setUiType(UIFactory.UI_TYPE_TEXT);
      } else if (arg.equals("-uninstall")) {
        setHeadless(true);
        setUninstall(true);
      } else if (arg.startsWith("-")) {
        Logger.defaultLogger(Installer.DEFAULT_LOGFILE).info(helpOptions);

        String text = Strings.getString("installer.invalid.commandline.option");
        Logger.defaultLogger(Installer.DEFAULT_LOGFILE).error(
            MessageFormat.format(text, args[i]));
        System.exit(EXIT_FAILURE);
      } else {
        // Any argument not starting with "-" is the destination; if several are given, the last
        // one wins.
        setDestdir(args[i]);
      }
    }
  }

  /**
   * @return the file name for the configuration file.
   */
  public String getConfig() {
    return _config;
  }

  /**
   * Set the configuration file name.
   *
   * @param config configuration file name
   */
  public void setConfig(String config) {
    _config = config;
  }

  /**
   * @return logging level for the installer.
   */
  public int getLoglevel() {
    return _loglevel;
  }

  /**
   * Set the logging level.  2 is for normal logging, 1 (set by
   * <tt>-debug</tt>) is for more verbose logging used primarily
   * for troubleshooting.
   *
   * @param loglevel the logging level
   */
  public void setLoglevel(int loglevel) {
    _loglevel = loglevel;
  }

  /**
   * @return the type of UI specified by the user.
   */
  public int getUiType() {
    return _uiType;
  }

  /**
   * Set the type of user interface to use: 1 for text,
   * 2 for Swing.
   *
   * @param uiType the type of UI
   */
  public void setUiType(int uiType) {
    _uiType = uiType;
  }

  /**
   * @return <tt>true</tt> if no user interface is desired.
   */
  public boolean isHeadless() {
    return _headless;
  }

  /**
   * Set headless mode (ie no graphical user interface) on or off.
   *
   * @param headless headless mode value
   */
  public void setHeadless(boolean headless) {
    _headless = headless;
  }

  /**
   * @return the locale code to be used by the installer.
   */
  public String getLocale() {
    return _locale;
  }

  /**
   * Set the Locale to be used by the installer (defaults to en_US).
   *
   * @param locale the locale code
   */
  public void setLocale(String locale) {
    _locale = locale;
  }

  /**
   * @return <tt>true</tt> if this is a report-only invocation
   * (ie no actual installation is to take place).
   */
  public boolean isReport() {
    return _report;
  }

  /**
   * Set report-only mode on or off.
   *
   * @param report <tt>true</tt> for report-only mode
   */
  public void setReport(boolean report) {
    _report = report;
  }

  /**
   * @return <tt>true</tt> if this is an uninstall.
   */
  public boolean isUninstall() {
    return _uninstall;
  }

  /**
   * Set uninstall mode on or off.
   *
   * @param uninstall the new uninstall mode flag
   */
  public void setUninstall(boolean uninstall) {
    _uninstall = uninstall;
  }

  /**
   * @return the destination installation directory.
   */
  public String getDestdir() {
    return _destdir;
  }

  /**
   * Set the destination installation directory.
   *
   * @param destdir the base installation directory
   */
  public void setDestdir(String destdir) {
    _destdir = destdir;
  }
}
