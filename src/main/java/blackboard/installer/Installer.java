package blackboard.installer;

import blackboard.installer.hook.HookException;
import blackboard.installer.hook.InstallerHookManager;
import blackboard.installer.logging.EchoLogger;
import blackboard.installer.logging.FileLoggerNIO;
import blackboard.installer.logging.Logger;
import blackboard.installer.logging.ProxyLogger;
import blackboard.installer.logging.StreamLogger;
import blackboard.installer.logging.SwingLogger;
import blackboard.installer.logging.TimestampLogger;
import blackboard.installer.setter.SetterManager;
import blackboard.installer.ui.UIFactory;
import blackboard.installer.ui.UIPage;
import blackboard.installer.ui.Workflow;
import blackboard.installer.validation.DatabaseDetailsValidator;
import blackboard.installer.validation.IISValidator;
import blackboard.installer.validation.PlatformValidator;
import blackboard.installer.validation.ValidatorManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;

/**
 * Holds the process-wide install state in static fields; the public constructors allow only one
 * instance per VM.
 */
public class Installer {

  /*
   * Stop the services in a separate thread.  This may take a while
   * and there are more important checks to do before messing with
   * the existing installation.
   */
  private class ServicesThread extends Thread {
    ServicesThread()
    {}

    @Override
    public void run() {
      File script = new File(getAdminToolFilename("ServiceController"));
      // Without the script, such as in a directory with no existing installation, there is nothing
      // to stop and nothing is logged.
      if ( ! script.exists()) {
        return;
      }

      try {
        Installer.logger().debug(
            Strings.getString("installer.stopping.services"));

        // A nonzero exit status and an IOException both fall through to the debug-only message
        // below.
        int result = Installer.installer().invokeAdminTool(
            "ServiceController", "services.stop");
        if (0 == result) {
          Installer.logger().debug(
              Strings.getString("installer.stopped.services"));
          return;
        }
      }
      catch (IOException e) {
        // continue to error message below
      }

      // if the services could not be stopped, only note it in the debug log
      Installer.logger().debug(
          Strings.getString("installer.cannot.stop.services"));
    }
  }

  /**
   * The path separator for the current platform.
   */
  static public final char SEP = File.separatorChar;

  /**
   * Reference to the object that understands what is in the archive
   * for the version of the installer.
   */
  protected static Archiver _archiver = null;

  /**
   * Name of the configuration file being used (as specified on
   * the command line or overridden at runtime.
   */
  protected String _configFile = null;

  /**
   * The one and only installer object allowed. This must be
   * enforced in the constructor. See the installer() and logger()
   * methods for more details.
   */
  protected static Installer _installer = null;

  /**
   * Log everything and indicate significant events to the user.
   */
  protected static Logger _logger = null;

  /**
   * Object that tracks user input and supplied properties, as
   * well as installer defaults and derivations that were computed.
   */
  protected static Properties _properties = null;

  /**
   * Object that checks for services and stops them to allow files
   * to be copied, etc.
   */
  private ServicesThread _servicesThread = null;

  /**
   * Object that determines Java runtime and other installer defaults
   * based on configured installers and running installer.
   */
  protected static SetterManager _setter = null;

  /**
   * Object that supervises all validations for a particular install
   * run.
   */
  protected static ValidatorManager _validator = null;

  /**
   * The workflow object.
   */
  protected static Workflow _workflow = null;

  /**
   * The type of this installation.
   */
  protected static InstallType _installType = null;

  /**
   * The filename the logger will use.
   */
  protected String _logFilename = DEFAULT_LOGFILE;

  /**
   * The type of UI the user specified.  Text is the default.
   */
  protected int _uiType = UIFactory.UI_TYPE_TEXT;

  /**
   * Indicates whether the installation was performed successfully.
   */
  boolean _exitStatus = true;

  /**
   * Flag to indicate whether the installer runs without user interaction.
   */
  protected static boolean _unattended = false;

  /**
   * This constructor skips the singleton checks and leaves the logger, archiver, setter and
   * validator unset.
   */
  protected Installer() {
  }

  /**
   * Specify the UI type, config file and log level.  Assume the
   * English locale ("en_US").
   *
   * @param configFile
   * @param uiType
   * @param loglevel
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws IOException
   */
  public Installer(String configFile, int uiType, int loglevel)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException,
             IOException {
    this(configFile, uiType, loglevel, "en_US");
  }

  /**
   * Create a new Installer object.
   *
   * @param configFile <tt>Properties</tt> file containing command
   * line overrides
   * @param uiType type of user interface
   * @param loglevel logging level for the installer
   * @param locale the desired locale
   *
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws IOException
   */
  public Installer(String configFile, int uiType, int loglevel, String locale)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException,
             IOException {
    // Installed before the duplicate checks so their error messages are already localized.
    Strings.setInstance(new Strings(locale));

    // allow only one installer per VM
    if (null != _installer) {
      throw new InstantiationException(
          Strings.getString("installer.duplicate.installer.instance"));
    }
    // Set before the steps that can throw, so once a construction has started, any later
    // construction in the same VM fails the check above.
    _installer = this;

    // create a logger in the safest manner possible
    if (null != _logger) {
      throw new InstantiationException(
          Strings.getString("installer.duplicate.installer.instance"));
    }
    try {
      // The file log gets timestamps; EchoLogger then copies each message to the on-screen logger
      // added below.
      Logger logger = new FileLoggerNIO(_logFilename);
      _logger = new EchoLogger(new TimestampLogger(logger));
      _logger.setLoglevel(loglevel);

      Logger stdout = null;
      // UI_TYPE_SWING selects a Swing window; any other value writes to standard error.
      if (UIFactory.UI_TYPE_SWING == uiType) {
        stdout = new SwingLogger();
      } else {
        stdout = new StreamLogger(System.err);
      }
      // The on-screen logger stays at LOG_INFO whatever loglevel was passed, which only sets the
      // level of the file chain.
      stdout.setLoglevel(Logger.LOG_INFO);
      ((EchoLogger) _logger).addLogger(stdout);
    }
    catch (Exception e) {
      // If file logging cannot start, messages go to standard output and construction carries on.
      _logger = new StreamLogger(System.out);
      _logger.error(e);
      _logger.error(
          Strings.formatString("installer.unable.to.start.logging", _logFilename));
    }

    // get access to the installer archive
    if (null != _archiver) {
      throw new InstantiationException(
          Strings.getString("installer.duplicate.installer.instance"));
    }
    // A null archiver means there is no install archive; construction stops with an exception.
    _archiver = Archiver.getArchiver();
    if (null == _archiver) {
      throw new InstantiationException(
          Strings.getString("installer.archive.not.found"));
    }

    // setup user interface and validation
    setUIType(uiType);

    // save the config file name for later
    if (null != configFile) {
      // When no config file is given, install() saves user input to bb-installer.properties
      // instead.
      _configFile = configFile;
    }

    // initialize validators and setters
    _setter = SetterManager.manager();
    _validator = new ValidatorManager();
  }

  public static Archiver archiver() {
    return _archiver;
  }

  /**
   * @return the pathname to the destination directory
   * (null if it hasn't been set)
   */
  public static String destdir() {
    // Returns null before readProperties() has run.
    if (null == _properties) {
      return null;
    }
    // The path is stored with forward slashes (see readProperties).
    return _properties.getIfInstantiated("bbconfig.basedir");
  }

  /**
   * @return installation exit status
   */
  public boolean exitStatus() {
    return _exitStatus;
  }

  /**
   * @return the name of the file being used for logging
   */
  public String getLogFilename() {
    return _logFilename;
  }

  /**
   * Provide a message that indicates the action being performed.
   *
   * @return an appropriate message for the action being performed
   */
  public static String getActionType() {
    // Needs the destination and install type to be set. The stored path has forward slashes and is
    // converted for display: on Windows "C:/bb" is shown as "C:\bb".
    String dest = destdir().replace('/', File.separatorChar);
    // The order matters: an appserver update matches isUpdate() first and reports "updating", not
    // the appserver message.
    if (getInstallType().isUpdate()) {
      return Strings.formatString("installer.updating", dest);
    } else if (getInstallType().isUninstall()) {
      return Strings.formatString("installer.uninstalling", dest);
    } else if (getInstallType().isReportOnly()) {
      return Strings.formatString("installer.reporting", dest);
    } else if (getInstallType().isAppserverInstall()) {
      return Strings.formatString("installer.installing.appserver", dest);
    } else {
      return Strings.formatString("installer.installing", dest);
    }
  }

  /**
   * @return the value of this installation's type
   * (null if it hasn't been set yet)
   */
  public static InstallType getInstallType() {
    return _installType;
  }

  /**
   * Determine the install type from the current properties.
   */
  public static void setInstallType() {
    _installType = new InstallType();
  }

  /**
   * Allow explicit setting of the install type, replacing any
   * type that has already been set.
   *
   * @param type the installation type key
   */
  public static void setInstallType(String type) {
    _installType = new InstallType(type);
  }

  /**
   * @return the Installer object in use
   * (null if it hasn't been created yet)
   */
  public static Installer installer() {
    return _installer;
  }

  /**
   * @return the logger
   */
  public static Logger logger() {
    return _logger;
  }

  /**
   * Get the property if it has been set, but do not create it.
   *
   * @param key
   * @return the property value or null
   */
  public static String getIfInstantiated(String key) {
    // Needs readProperties() to have run; before that _properties is null.
    return _properties.getIfInstantiated(key);
  }

  /**
   * Get the property even if it has not been set.
   *
   * @param key
   * @return the property value
   */
  public static String getProperty(String key) {
    return _properties.getProperty(key);
  }

  /**
   * Return a read-only snapshot of the properties rather than allow
   * modification (setter should be used if any modifications to this
   * collection are necessary).
   *
   * @return a copy of the properties object
   */
  public static Properties getReadOnlyProperties() {
    return (Properties) _properties.clone();
  }

  /**
   * @param key the name of the property to be removed.
   * @return the value from the properties object or null
   */
  public static Object removeProperty(String key) {
    return _properties.remove(key);
  }

  public static void reconcileHostname(String machineNameProperty,
                                       String domainProperty, String fullNameProperty) {
    _properties.reconcileHostname(machineNameProperty, domainProperty, fullNameProperty);
  }

  public static List<String> compareProperties(Properties props) {
    return _properties.compareProperties(props);
  }

  public static void mergeProperties(Properties otherProps) {
    _properties.merge(otherProps);
  }

  /**
   * Ask the property object to resolve any necessary variables.
   */
  public static void resolve() {
    _properties.resolve();
  }

  public static boolean isResolved(String property) {
    return _properties.isResolved(property);
  }

  /**
   * Set the property value and record it in the user's list of properties.
   * Direct modifications to the property collection should use this method
   * rather the {@link setProperty()} method.
   *
   * @param key
   * @param value
   * @return the old value of the property (if any)
   */
  public static Object setUserSuppliedProperty(String key, String value) {
    return _properties.setUserSuppliedProperty(key, value);
  }

  /**
   * Set the property value but do not record it in the user's list of properties.
   * In general, modifications to the properties collection should be done through
   * {@link setUserSuppliedProperty()}.
   *
   * @param key
   * @param value
   * @return the old value of the property (if any)
   */
  public static Object setProperty(String key, String value) {
    return _properties.setProperty(key, value);
  }

  /**
   * @return the setter that is in use
   */
  public static SetterManager setter() {
    return _setter;
  }

  public void setUIType(int uiType) {
    _uiType = uiType;
  }

  /**
   * Set the unattended flag to the value passed in.  This avoids
   * having to directly access the static variable.
   *
   * @param unattended
   */
  public void setUnattended(boolean unattended) {
    _unattended = unattended;
  }

  /**
   * Returns whether the installer is running unattended.
   *
   * @return <tt>true</tt> if the installer is running unattended
   */
  public static boolean isUnattended() {
    return _unattended;
  }

  /**
   * @return the validator that is in use
   */
  public static ValidatorManager validator() {
    return _validator;
  }

  /**
   * @return the workflow object
   */
  public static Workflow workflow() {
    // Built with UI_TYPE_TEXT (the value -text selects) when it is asked for before install() or
    // logCustomMessage() makes one; both replace it.
    if (null == _workflow) {
      UIFactory factory = new UIFactory(UIFactory.UI_TYPE_TEXT);
      _workflow = new Workflow(factory);
    }
    return _workflow;
  }

  /**
   * Perform an installation to the specified destination directory.
   *
   * @param destdir the pathname to the destination directory
   *
   * @throws IOException
   */
  public void install(String destdir)
      throws IOException, InstantiationException {
    install(destdir, false);
  }

  /**
   * Perform an installation to the specified destination directory.
   *
   * @param destdir the pathname to the destination directory
   *
   * @throws IOException
   */
  public void install(String destdir, boolean unattended)
      throws IOException, InstantiationException {

    // read properties
    readProperties(destdir);
    // Records the normalized path that readProperties() stored, not the raw argument.
    if (null != destdir && ! destdir.equals("")) {
      setUserSuppliedProperty("bbconfig.basedir", destdir());
    }

    // print out the banner
    _logger.info(Strings.formatString("installer.installer.title",
                                      _properties.getIfInstantiated("bbconfig.version.number")));
    _logger.info("");

    // validate that this platform is OK
    PlatformValidator pv = new PlatformValidator();
    if (!pv.validate()) {
      throw new InstantiationException(Strings.formatString(
          "installer.platform.invalid", PlatformValidator.targetPlatform()));
    }

    // validate that this IIS Metabase is OK for the appserver
    IISValidator iisv = new IISValidator();
    if (! iisv.validate()) {
      throw new InstantiationException(
          Strings.formatString("installer.invalid.iis.version", "5"));
    }

    // gather pertinent information
    if (!_unattended) {
      _workflow = new Workflow(new UIFactory(_uiType));
      // Any workflow result other than WORKFLOW_DONE stops the install here, before anything is
      // validated or written.
      if (Workflow.WORKFLOW_DONE != _workflow.run()) {
        _logger.info(Strings.getString("installer.aborting"));
        return;
      }
    }

    // set the destination directory to the current property value
    // since it may have been picked up from the saved properties
    destdir = destdir();

    // ensure install type has been set
    if (null == _installType) {
      // The type is settled after the workflow so that properties entered there can decide it.
      setInstallType();
    }

    // if report only, write out directory listing and return
    if (getInstallType().isReportOnly()) {
      // Report and uninstall return before the validator runs and before any configuration is
      // saved.
      report(destdir);
      return;
    }

    // if this is an uninstall, remove files and return
    if (getInstallType().isUninstall()) {
      uninstall(destdir);
      return;
    }

    // perform all validation up until this point
    if (!_validator.validate()) {
      _logger.error(Strings.getString("installer.validation.failed"));
      _exitStatus = false;
      return;
    }

    // save properties to configuration file AFTER all validation
    // is complete
    _properties.save(destdir + SEP + "config" + SEP + "bb-config.properties");
    // An existing authentication.properties is kept; it is extracted only when absent.
    File authFile =
      new File(destdir + SEP + "config" + SEP + "authentication.properties");
    if (! authFile.exists()) {
      _archiver.extractFile("authentication.properties",
                            destdir + SEP + "config" + SEP);
    }

    // save the user input to the config file, or to the default input file
    if (null != _configFile) {
      // The user's input overwrites the named config file.
      _properties.saveUserInput(_configFile);
    } else {
      _properties.saveUserInput("bb-installer.properties");
    }

    // run preinstallation hooks before doing anything important
    try {
      // Hooks run before anything is cleaned or extracted, so a failing hook leaves the
      // destination untouched.
      InstallerHookManager.runPreInstallationHooks(this);
    }
    catch (HookException he) {
      _logger.error(he);
      logFailureMessage();
      return;
    }

    // extract files or install appserver
    _archiver.clean(destdir);
    _archiver.extract("payload", destdir);
    // Appserver-only runs skip the shared content directory.
    if (! getInstallType().isAppserverOnly()) {
      _archiver.extract("content", _properties.getIfInstantiated("bbconfig.base.shared.dir"));
    }

    // rearrange the extracted files within destdir
    BbFileRearranger bbfr = new BbFileRearranger(destdir);
    bbfr.rearrange();

    // run installation
    String target = "install";
    if (getInstallType().isAppserverOnly()) {
      target = "install.appserver";
    }

    // The proxy thread starts before the backend target runs so that it can relay the target's
    // output; it is stopped and joined at the end.
    ProxyLogger proxy = new ProxyLogger(destdir, _logger);
    Thread proxyThread = new Thread(proxy);
    proxyThread.start();

    if (_installType.isUpdate()) {
      _logger.startProgress(-1, Strings.getString("installer.progress.updating"));
    } else {
      _logger.startProgress(-1, Strings.getString("installer.progress.installing"));
    }

    _logger.info(getActionType());
    int result = runBackendTarget(target);
    // After a backend failure, execution still reaches the proxy shutdown below.
    if (0 != result) {
      logFailureMessage();
    } else {
      try {
        // run postinstallation hooks
        InstallerHookManager.runPostInstallationHooks(this);
        logSuccessMessage();
      }
      catch (HookException he) {
        _logger.error(he);
        logFailureMessage();
      }
    }

    // ensure the proxy thread ends, just in case it wasn't
    // properly terminated by the task.
    proxy.terminate();
    try {
      proxyThread.join();
    }
    catch (InterruptedException ie) {
      // do nothing as we'll be exiting anyway
    }
  }

  /**
   * Write out a report listing all files at the destination.
   *
   * @param destdir the target installation directory
   * @throws IOException if something goes wrong with the output file
   */
  protected void report(String destdir)
      throws IOException {
    report(destdir, false);
  }

  /**
   * Write out a report listing all files at the destination.
   *
   * @param destdir the target installation directory
   * @throws IOException if something goes wrong with the output file
   */
  public void report(String destdir, boolean unattended)
      throws IOException {
    // Unlike install(), properties are only read here when none are loaded yet.
    if (null == _properties) {
      readProperties(destdir);
    }

    if (null != destdir && ! destdir.equals("")) {
      destdir = destdir();
      setUserSuppliedProperty("bbconfig.basedir", destdir);
    }

    // default the destination to the passed in parameter
    // if that isn't specified, rely on the value in the properties file

    if (null == destdir) {
      // destdir not passed in
      destdir = destdir();
    }
    if (null == destdir) {
      // couldn't get destdir from the configuration file either
      throw new IOException(Strings.getString("installer.cannot.find.destination.dir"));
    }

    // validate before reporting
    if (!_validator.validate()) {
      _logger.error(Strings.getString("installer.validation.failed"));
      _exitStatus = false;
      return;
    }

    // The type is forced to report after validation so that the action and result messages use the
    // report wording.
    setInstallType("installer.installoption.report");
    _logger.info(getActionType());
    _archiver.report(destdir);

    try {
      DatabaseDetailsValidator ddv = new DatabaseDetailsValidator();
      // Success depends on the database check; an exception from it also counts as failure.
      if (ddv.runDatabaseValidation()) {
        logSuccessMessage();
      } else {
        logFailureMessage();
      }
    }
    catch (Exception e) {
      logFailureMessage();
      _logger.error(e);
    }
  }

  /**
   * Perform an uninstall at the specified destination directory.
   *
   * @param destdir the pathname to the destination directory
   *
   * @throws IOException
   */
  protected void uninstall(String destdir)
      throws IOException {
    uninstall(destdir, false);
  }

  /**
   * Perform an uninstall at the specified destination directory.
   *
   * @param destdir the pathname to the destination directory
   *
   * @throws IOException
   */
  public void uninstall(String destdir, boolean unattended)
      throws IOException {
    if (null == _properties) {
      readProperties(destdir);
    }

    if (null != destdir && ! destdir.equals("")) {
      destdir = destdir();
      setUserSuppliedProperty("bbconfig.basedir", destdir);
    }

    // default the destination to the passed in parameter
    // if that isn't specified, rely on the value in the properties file

    if (null == destdir) {
      // destdir not passed in
      destdir = destdir();
    }

    if (null == destdir) {
      // couldn't get destdir from the configuration file either
      throw new IOException(Strings.getString("installer.cannot.find.destination.dir"));
    }

    // choose the backend target for the kind of uninstall
    String target = "uninstall";
    // Must be read before the next line overwrites the type; afterwards the check is always false
    // and the target would always be "uninstall".
    if (getInstallType().isAppserverUninstall()) {
      target = "uninstall.appserver";
    }

    setInstallType("installer.installoption.uninstall");
    _logger.info(getActionType());
    if (0 == runBackendTarget(target)) {
      // shared_dir removed
      if (target.equals("uninstall")) {
        File sharedDir = new File(_properties.getProperty("bbconfig.base.shared.dir"));
        if (sharedDir.exists()) {
          _logger.info(Strings.formatString("installer.deleting.directory",
                                            sharedDir.toString().replace('/', File.separatorChar)));
          SystemUtil.removeDirectory(sharedDir, true);
        }
      }

      // dest_dir removed
      File basedir = new File(destdir);
      if (basedir.exists()) {
        _logger.info(Strings.formatString("installer.deleting.directory",
                                          destdir.toString().replace('/', File.separatorChar)));
        SystemUtil.removeDirectory(basedir, false);

        // some files could not be removed
        if (basedir.exists()) {
          logCustomMessage(Strings.getString("installer.uninstall.warnings"));
          return;
        }
      }

      logSuccessMessage();
      return;
    }

    // Reached only when the backend target fails; no directories are removed then.
    logFailureMessage();
  }

  /**
   * The loggers need to be closed and reopened for the output
   * from some of the tasks when they get invoked by the Installer
   * otherwise the Installer's output will garble the task output.
   */
  public static void closeLoggers() {
    _logger = null;
  }

  /**
   * Log a custom message to the user.
   *
   * @param message the text of the message.
   */
  protected void logCustomMessage(String message) {
    // dump the message to the logger
    if (_unattended) {
      _logger.info(message);
      return;
    }

    // notify user of success or failure on a results page
    UIFactory factory = new UIFactory(_uiType);
    // Replaces any current workflow with a results-only one.
    _workflow = new Workflow(factory);
    _workflow.setResultsWorkflow();
    UIPage resultsPage = factory.createResultsPage(
      "installer.page.results", message);
    resultsPage.display();
  }

  /**
   * Log (and perhaps also display to a user interface) a message
   * customized for the current installation type.
   */
  public void logFailureMessage() {
    _exitStatus = false;

    // The update message is the fallback for every type not listed below, including the update
    // types and an appserver update.
    String description = Strings.getString("installer.update.failed");
    if (getInstallType().isFullInstall()) {
      description = Strings.getString("installer.install.failed");
    } else if (getInstallType().isUninstall()) {
      description = Strings.getString("installer.uninstall.failed");
    } else if (getInstallType().isReportOnly()) {
      description =
        Strings.formatString("installer.report.failed",
                             "update-report.log");
    } else if (getInstallType().isAppserverInstall()) {
      description = Strings.getString("installer.install.appserver.failed");
    }

    logCustomMessage(description);
  }

  /**
   * Log (and perhaps also display to a user interface) a message
   * customized for the current installation type.
   */
  public void logSuccessMessage() {

    // Same type order as logFailureMessage(); anything not listed gets the update message.
    String description = Strings.getString("installer.update.successful");
    if (getInstallType().isFullInstall()) {
      description = Strings.getString("installer.install.successful");
    } else if (getInstallType().isUninstall()) {
      description = Strings.getString("installer.uninstall.successful");
    } else if (getInstallType().isReportOnly()) {
      description =
        Strings.formatString("installer.report.successful",
                             "update-report.log");
    } else if (getInstallType().isAppserverInstall()) {
      description = Strings.getString("installer.install.appserver.successful");
    }

    logCustomMessage(description);
  }

  /**
   * Run the specified admin tool script with the given target. The
   * following environment settings are applied:
   * <ul>
   *  <li><tt>ANT_OPTS</tt> is cleared</li>
   *  <li><tt>BB_BASEDIR_RELATIVE</tt> is the destination directory</li>
   *  <li><tt>BB_JAVA_HOME</tt> is the JRE to use</li>
   *  <li><tt>BB_LICENSEFILE_PATH</tt> is the license file</li>
   *  <li><tt>BB_INSTALLTYPE_FRESHINSTALL</tt> tells whether this is a
   *     full installation</li>
   *  <li><tt>BB_BACKUP_DIR</tt> is the backup directory</li>
   * </ul>
   *
   * @param tool the admin tool script name
   * @param target the target passed to the script
   *
   * @return exit status of the target
   *
   * @throws IOException
   */
  protected int invokeAdminTool(String tool, String target)
      throws IOException {
    String filename = getAdminToolFilename(tool);
    // On non-Windows systems, line endings are normalized in the tool script and the bundled Ant
    // launcher before bash runs them.
    if (!Properties.osIsWindows()) {
      SystemUtil.fixCRLF(filename);
      SystemUtil.fixCRLF(destdir() + "/system/build/ant/bin/ant");
    }

    String destdir = destdir();
    if (null == destdir) {
      // Missing settings return 1, the same as a failed script, without starting a process.
      return 1;
    }

    String javaHome = _properties.getIfInstantiated("bbconfig.java.home");
    if (null == javaHome) {
      return 1;
    }

    String license = _properties.getIfInstantiated("antargs.licensefile.path");
    // If no license path is stored and the setter cannot determine one, a warning is logged and 1
    // is returned.
    if (null == license &&
        ! _setter.determineAndSet("antargs.licensefile.path")) {
      _logger.warning(Strings.getString("installer.cannot.find.license"));
      return 1;
    }
    license = _properties.getIfInstantiated("antargs.licensefile.path");

    // Only a full install sets BB_INSTALLTYPE_FRESHINSTALL to "true"; updates, reports and
    // uninstalls pass "false".
    String freshInstall = "false";
    if (getInstallType().isFullInstall()) {
      freshInstall = "true";
    }
    String backupDir = _archiver.getBackupDir(new File(destdir())).toString();

    // ANT_OPTS is cleared for the child process
    String[] env = new String[] {
      "ANT_OPTS=",
      "BB_BASEDIR_RELATIVE=" + Properties.normalizePathname(destdir),
      "BB_JAVA_HOME=" + Properties.normalizePathname(javaHome),
      "BB_LICENSEFILE_PATH=" + license,
      "BB_INSTALLTYPE_FRESHINSTALL=" + freshInstall,
      "BB_BACKUP_DIR=" + Properties.escapePathname(backupDir)
    };

    Execute exec = new Execute();
    // The child's output is pumped into the installer's logger.
    exec.setStreamHandler(new PumpStreamHandler(_logger.stream()));
    // With Ant's Execute, these entries are added to the inherited environment unless a new
    // environment is requested.
    exec.setEnvironment(env);
    if (Properties.osIsWindows()) {
      exec.setCommandline(new String[] {filename, target});
    } else {
      // Running through /bin/bash means the script does not need its execute permission.
      exec.setCommandline(
          new String[] {"/bin/bash", filename, target});
    }
    // Blocks until the script ends and returns its exit code.
    return exec.execute();
  }

  /**
   * Run the backend (Ant-based) installer with the given target. See
   * @{link Installer#invokeAdminTool} for details on the environment
   * variables set prior to running it.
   *
   * @param target the target to run
   *
   * @return exit status of the target
   *
   * @throws IOException
   */
  public int runBackendTarget(String target)
      throws IOException {
    return invokeAdminTool("ProductionInstaller", target);
  }

  /**
   * Compute the appropriate file name for the desired admin tool.
   *
   * @param tool filename
   * @return full path filename
   */
  protected String getAdminToolFilename(String tool) {
    // For example, a destination of "/opt/bb" and the tool "ServiceController" give
    // "/opt/bb/tools/admin/ServiceController.sh"; on Windows "C:/bb" gives
    // "C:\bb\tools\admin\ServiceController.bat".
    String filename = (destdir() + "/tools/admin/" + tool).replace('/', SEP);
    if (Properties.osIsWindows()) {
      filename += ".bat";
    } else {
      filename += ".sh";
    }

    return filename;
  }

  /**
   * Read the properties files from the archive and compute the
   * destination directory's based on the given location.
   *
   * @param destdir
   * @throws IOException
   */
  public void readProperties(String destdir)
      throws IOException {
    // Validates the destination by default.
    readProperties(destdir, true);
  }

  /**
   * Read the properties files from the archive and compute the
   * destination directory's based on the given location.
   *
   * @param destdir
   * @param doValidate
   * @throws IOException
   */
  public void readProperties(String destdir, boolean doValidate)
      throws IOException {
    // define temporary properties objects to contain
    // items that we wouldn't want in a permanent location
    java.util.Properties userProperties = new java.util.Properties();
    Properties tmpProps;
    // Taken from the defaults and put back last, so no config file, user value or existing install
    // can change these properties.
    java.util.Properties bbProperties = new java.util.Properties();

    // propagate old values with user-supplied values
    if (null != _properties) {
      // need the new install type from the old values
      setInstallType();

      // keep the user-supplied values
      if (null != _properties.getUserProperties()) {
        // User-supplied values from the previous read are kept here and reapplied after all
        // merges, so they win over every file.
        userProperties.putAll(_properties.getUserProperties());
      }
    }

    // reinitialize the standard properties file so we get the rest
    // of the variables from the current version of the installer
    _properties = _archiver.readProperties("bb-defaults.properties");

    // install the Blackboard properties into a temporary variable
    // so they aren't magically set if someone sets a Blacboard property
    bbProperties.putAll(_properties.getBbProperties());

    // merge the configuration file, if any
    boolean haveOverride = false;
    if (null != _configFile) {
      // The config file is merged again after the existing install's configuration when it was
      // merged successfully here, so it wins over that file.
      haveOverride = _properties.merge(_configFile, true);
    }

    // An explicit destination overrides one from the config file.
    if (null != destdir) {
      // save the user specified destination as the live one
      _properties.setProperty("bbconfig.basedir", destdir);
    }
    else {
      // use the default
      destdir = destdir();
    }

    // Stored with forward slashes ("C:\bb" becomes "C:/bb") and read back with destdir(), so later
    // paths use the normalized form.
    if (null != destdir) {
      // store the pathname with forward slashes
      _properties.setProperty("bbconfig.basedir", destdir.replace(SEP, '/'));

      // verify that the destination is accessible
      if (doValidate) {
        _validator.validate("bbconfig.basedir");
      }

      // merge info from the currently configured Blackboard install that we're looking at
      destdir = destdir();
      // The existing installation's configuration overrides the archive defaults and the first
      // config-file merge.
      _properties.merge(destdir + SEP + "config" + SEP + "bb-config.properties", true);

      // explicitly call the code to import the cs properties
      ImportCSProperties csProps = new ImportCSProperties(destdir +
                                                          SEP + "apps" + SEP + "bbcms" + SEP + "config" + SEP + "bbcms-install.properties");
      csProps.importCSProperties();
    }

    if (haveOverride) {
      // give the user another chance to override the configuration file
      _properties.merge(_configFile, true);
    }

    // put back all of the user-supplied items
    _properties.putAll(userProperties);

    // ensure we actually have an install type to use for this run
    if (null == _installType) {
      setInstallType();
    }
    // For anything but a full install, each "no override" key takes its value from the existing
    // bb-config.properties, if there is one. This is read straight from that file, so neither the
    // user's values nor the config file can change these keys.
    if (null != destdir && ! _installType.isFullInstall()
        && new File(destdir + SEP + "config" + SEP + "bb-config.properties").exists()) {
      /**
       * If this is not a full install,
       * ensure that all properties that are part of the
       * "not to override" list in {@link Properties} keep the
       * values from the existing configuration.
       */
      tmpProps = new Properties(destdir +
                                SEP + "config" + SEP + "bb-config.properties");
      for (String key : Properties.getNoOverrideProperties()) {
        String value = tmpProps.getIfInstantiated(key);
        if (null != value) {
          _properties.setProperty(key, value);
        }
      }
    }

    // install the protected Blackboard properties
    _properties.putAll(bbProperties);

    // resolve most properties (if possible at this point)
    _properties.resolve();

    // determine the license path if it hasn't been set
    if (null == _properties.getProperty("antargs.licensefile.path")) {
      // Done after resolve() so that the setter sees resolved values.
      _setter.determineAndSet("antargs.licensefile.path");
    }

    // call ourselves to reset all applicable properties
    // from the configuration now that the destination is known
    if (null == destdir) {
      // If the destination was only found in the config file or the defaults, read everything
      // again with it. The second call has a non-null destination, so there is no further
      // recursion.
      destdir = destdir();
      if (null != destdir) {
        readProperties(destdir, doValidate);
      }
    }
  }

  /**
   * Starts a thread check for running services and to stop them if
   * necessary.
   */
  public void stopServices() {
    // Only one thread is ever started per Installer; later calls do nothing, even after it has
    // finished.
    if (null == _servicesThread) {
      _servicesThread = new ServicesThread();
      _servicesThread.start();
    }
  }

  /**
   * Waits for the services thread to stop if it is running.
   */
  public void waitForStopServices() {
    // The five-second pause happens only if the thread was still running when this was called; an
    // interrupt during the join skips it.
    if (null != _servicesThread &&
        _servicesThread.isAlive()) {
      try {
        _servicesThread.join();
        // when the thread returns, if it stopped services,
        // wait a little to give the services time to shutdown completely
        Thread.sleep(5000);
      }
      catch (InterruptedException e) {
        // fall through and simply return if the join is interrupted
      }
    }
  }

  /**
   * Constant for the filename of the default log file.
   */
  public static final String DEFAULT_LOGFILE = "bb-installer-log.txt";
}
