/*
 * Strings loads a locale's "installer" resource bundle and serves localized installer text through
 * static methods, all backed by one lazily created shared instance. The constructor turns a locale
 * string into a Locale, loads the bundle, and then fills two tables of page titles and page texts
 * keyed by the page constants. getPageTitle and getPageText read those tables and fall back to the
 * key itself, while getString and formatString read the bundle directly. The option lists are
 * fixed vectors of option keys built fresh on each call, and setInstance lets callers swap in an
 * instance built for another locale.
 */
package blackboard.installer;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class Strings
{
  // Installer pages
  public static final String PAGE_APPSERVER               = "installer.page.appserver";
  /**
   * Each PAGE_ constant does three jobs: it is the bundle key of the page title, the suffix of the
   * page text key after the "installer.pagetext." prefix, and the lookup key in both tables that
   * initialize fills.
   */
  public static final String PAGE_BBPASSWORDS             = "installer.page.bbpasswords";
  public static final String PAGE_COLLABSERVER            = "installer.page.collabserver";
  public static final String PAGE_CONTENT_LOCATIONS       = "installer.page.content.locations";
  public static final String PAGE_CONTENTSYSTEM_PASSWORD  = "installer.page.contentsystem.password";
  public static final String PAGE_DATABASEFILES_LOCAL     = "installer.page.databasefiles.local";
  public static final String PAGE_DATABASEFILES_REMOTE    = "installer.page.databasefiles.remote";
  public static final String PAGE_DATABASEPASSWORDS       = "installer.page.databasepasswords";
  public static final String PAGE_DATABASESERVER          = "installer.page.databaseserver";
  public static final String PAGE_DESTINATION             = "installer.page.destination";
  public static final String PAGE_INSTALLATION            = "installer.page.installation";
  public static final String PAGE_INSTITUTION             = "installer.page.institution";
  public static final String PAGE_JDKLOCATION             = "installer.page.jdklocation";
  public static final String PAGE_LICENSEAGREEMENT        = "installer.page.licenseagreement";
  public static final String PAGE_LICENSEFILE             = "installer.page.licensefile";
  public static final String PAGE_MAILSERVER              = "installer.page.mailserver";
  public static final String PAGE_PROGRESS                = "installer.page.progress";
  public static final String PAGE_RESULTS                 = "installer.page.results";
  public static final String PAGE_SERVER_TYPE             = "installer.page.server.type"; 
  public static final String PAGE_SHAREDCONTENT           = "installer.page.sharedcontent";
  public static final String PAGE_SUMMARY                 = "installer.page.summary";
  public static final String PAGE_WELCOME                 = "installer.page.welcome";
  
  /**
   * Used when the constructor gets null and by getInstance; the constructor splits it at the
   * underscore into language "en" and country "US".
   */
  public static final String DEFAULT_LOCALE = "en_US";

  /**
   * Entry placed between groups in getUpdateOptions; it stands in the list where an option key
   * would otherwise be.
   */
  public static final String INSTALLOPTION_DIVIDER__      = "___";
  public static final String INSTALLOPTION_APPSERVER      = "installer.installoption.appserver";
  public static final String INSTALLOPTION_FULL_INSTALL   = "installer.installoption.full.install";
  public static final String INSTALLOPTION_LICENSE        = "installer.installoption.license";
  public static final String INSTALLOPTION_RECONFIGURE    = "installer.installoption.reconfigure";
  public static final String INSTALLOPTION_REPORT         = "installer.installoption.report";
  public static final String INSTALLOPTION_UPDATE_APPSERVER = "installer.installoption.update.appserver";
  public static final String INSTALLOPTION_UPDATE_CONVERT   = "installer.installoption.update.convert";
  public static final String INSTALLOPTION_UNINSTALL      = "installer.installoption.uninstall";
  public static final String INSTALLOPTION_UNINSTALL_APP  = "installer.installoption.uninstall.app";

  /**
   * initialize creates this table empty, and getOptionHelp maps any missing entry to an empty
   * string.
   */
  private Properties _optionHelp = null;

  protected Properties _pageText = null;
  protected Properties _pageTitle = null;
  protected Locale _locale = null;
  protected InstallerResourceBundle _bundle = null; 

  /**
   * Shared instance behind every static accessor; getInstance creates it on first use unless
   * setInstance has already supplied one.
   */
  protected static Strings INSTANCE = null;

  /**
   * Initialize with the given locale string
   */
  protected Strings(String locale)
  {
    // default to English if the locale string is null
    if ( null == locale)
      locale = DEFAULT_LOCALE;
    
    // Only the first underscore splits the string: "en_US" gives i = 2, language "en" and country
    // "US", while "fr" has no underscore and becomes a language-only Locale.
    int i = locale.indexOf('_');
    if ( -1 == i)
    {
      _locale = new Locale(locale);
    }
    else
    {
      String language = locale.substring(0, i);
      String country  = locale.substring(i+1);
      _locale = new Locale(language, country);
    }

    // The bundle must load first, because initialize reads every title and page text from _bundle.
    initializeBundle();
    initialize();
  }

  /**
   * Loads the "installer" resource bundle for this object's locale
   */
  public void initializeBundle()
  {
    // ResourceBundle.getBundle searches from the most specific candidate down to the base bundle,
    // for example installer_fr_FR, then installer_fr, then the default locale's candidates, then
    // installer. It throws MissingResourceException if none is found.
    _bundle = new InstallerResourceBundle(ResourceBundle.getBundle("installer", _locale));
  }

  ///
  /// Initializes the page titles and page texts from the installer resource bundle.
  ///
  public void initialize()
  {
    // All three tables are replaced here, so calling initializeBundle and then initialize again
    // refreshes every page string from the current bundle.
    _optionHelp = new Properties();

    // In the title table, the key and the bundle key are the same page constant.
    _pageTitle = new Properties();
    _pageTitle.put(PAGE_APPSERVER,              _bundle.getString(PAGE_APPSERVER));
    _pageTitle.put(PAGE_BBPASSWORDS,            _bundle.getString(PAGE_BBPASSWORDS));
    _pageTitle.put(PAGE_COLLABSERVER,           _bundle.getString(PAGE_COLLABSERVER));
    _pageTitle.put(PAGE_CONTENTSYSTEM_PASSWORD, _bundle.getString(PAGE_CONTENTSYSTEM_PASSWORD));
    _pageTitle.put(PAGE_CONTENT_LOCATIONS,      _bundle.getString(PAGE_CONTENT_LOCATIONS));
    _pageTitle.put(PAGE_DATABASEFILES_LOCAL,    _bundle.getString(PAGE_DATABASEFILES_LOCAL));
    _pageTitle.put(PAGE_DATABASEFILES_REMOTE,   _bundle.getString(PAGE_DATABASEFILES_REMOTE));
    _pageTitle.put(PAGE_DATABASEPASSWORDS,      _bundle.getString(PAGE_DATABASEPASSWORDS));
    _pageTitle.put(PAGE_DATABASESERVER,         _bundle.getString(PAGE_DATABASESERVER));
    _pageTitle.put(PAGE_DESTINATION,            _bundle.getString(PAGE_DESTINATION));
    _pageTitle.put(PAGE_INSTALLATION,           _bundle.getString(PAGE_INSTALLATION));
    _pageTitle.put(PAGE_INSTITUTION,            _bundle.getString(PAGE_INSTITUTION));
    _pageTitle.put(PAGE_JDKLOCATION,            _bundle.getString(PAGE_JDKLOCATION));
    _pageTitle.put(PAGE_LICENSEAGREEMENT,       _bundle.getString(PAGE_LICENSEAGREEMENT));
    _pageTitle.put(PAGE_LICENSEFILE,            _bundle.getString(PAGE_LICENSEFILE));
    _pageTitle.put(PAGE_MAILSERVER,             _bundle.getString(PAGE_MAILSERVER));
    _pageTitle.put(PAGE_PROGRESS,               _bundle.getString(PAGE_PROGRESS));
    _pageTitle.put(PAGE_RESULTS,                _bundle.getString(PAGE_RESULTS));
    _pageTitle.put(PAGE_SERVER_TYPE,            _bundle.getString(PAGE_SERVER_TYPE));    
    _pageTitle.put(PAGE_SHAREDCONTENT,          _bundle.getString(PAGE_SHAREDCONTENT));
    _pageTitle.put(PAGE_SUMMARY,                _bundle.getString(PAGE_SUMMARY));
    _pageTitle.put(PAGE_WELCOME,                _bundle.getString(PAGE_WELCOME));

    // In the text table, the bundle key adds a prefix to the page constant, so PAGE_WELCOME reads
    // "installer.pagetext.installer.page.welcome".
    _pageText = new Properties();
    _pageText.put(PAGE_APPSERVER,              _bundle.getString("installer.pagetext." + PAGE_APPSERVER));
    _pageText.put(PAGE_BBPASSWORDS,            _bundle.getString("installer.pagetext." + PAGE_BBPASSWORDS));
    _pageText.put(PAGE_COLLABSERVER,           _bundle.getString("installer.pagetext." + PAGE_COLLABSERVER));
    _pageText.put(PAGE_CONTENTSYSTEM_PASSWORD, _bundle.getString("installer.pagetext." + PAGE_CONTENTSYSTEM_PASSWORD));
    _pageText.put(PAGE_CONTENT_LOCATIONS,      _bundle.getString("installer.pagetext." + PAGE_CONTENT_LOCATIONS));
    _pageText.put(PAGE_DATABASEFILES_LOCAL,    _bundle.getString("installer.pagetext." + PAGE_DATABASEFILES_LOCAL));
    _pageText.put(PAGE_DATABASEFILES_REMOTE,   _bundle.getString("installer.pagetext." + PAGE_DATABASEFILES_REMOTE));
    _pageText.put(PAGE_DATABASEPASSWORDS,      _bundle.getString("installer.pagetext." + PAGE_DATABASEPASSWORDS));
    _pageText.put(PAGE_DATABASESERVER,         _bundle.getString("installer.pagetext." + PAGE_DATABASESERVER));
    _pageText.put(PAGE_DESTINATION,            _bundle.getString("installer.pagetext." + PAGE_DESTINATION));
    _pageText.put(PAGE_INSTALLATION,           _bundle.getString("installer.pagetext." + PAGE_INSTALLATION));
    _pageText.put(PAGE_INSTITUTION,            _bundle.getString("installer.pagetext." + PAGE_INSTITUTION));
    _pageText.put(PAGE_JDKLOCATION,            _bundle.getString("installer.pagetext." + PAGE_JDKLOCATION));
    _pageText.put(PAGE_LICENSEAGREEMENT,       _bundle.getString("installer.pagetext." + PAGE_LICENSEAGREEMENT));
    _pageText.put(PAGE_LICENSEFILE,            _bundle.getString("installer.pagetext." + PAGE_LICENSEFILE));
    _pageText.put(PAGE_MAILSERVER,             _bundle.getString("installer.pagetext." + PAGE_MAILSERVER));
    _pageText.put(PAGE_PROGRESS,               _bundle.getString("installer.pagetext." + PAGE_PROGRESS));
    _pageText.put(PAGE_RESULTS,                _bundle.getString("installer.pagetext." + PAGE_RESULTS));
    _pageText.put(PAGE_SERVER_TYPE,            _bundle.getString("installer.pagetext." + PAGE_SERVER_TYPE));    
    _pageText.put(PAGE_SHAREDCONTENT,          _bundle.getString("installer.pagetext." + PAGE_SHAREDCONTENT));
    _pageText.put(PAGE_SUMMARY,                _bundle.getString("installer.pagetext." + PAGE_SUMMARY));
    _pageText.put(PAGE_WELCOME,                _bundle.getString("installer.pagetext." + PAGE_WELCOME));
  }

  /**
   * Sets the singleton instance
   * @param s a Strings object to set as the static field
   */
  public static void setInstance(Strings s)
  {
    // Later static calls use s. Passing null makes the next getInstance build a fresh instance for
    // the default locale.
    INSTANCE = s;
  }

  /**
   * Accessor for the singleton Strings object
   */
  public static Strings getInstance()
  {
    // Lazy creation for the default locale. Any locale other than the default has to be installed
    // through setInstance before the first access.
    if ( null == INSTANCE )
      INSTANCE = new Strings(DEFAULT_LOCALE);

    return INSTANCE;
  }

  /**
   * Returns a vector of installer options for a first-time install.
   */
  public static Vector<String> getInstallationOptions()
  {
    // Two entries, in display order: full install, then app server. Each call wraps the keys in a
    // new Vector, so callers can change the result without affecting later calls.
    String[] options = { INSTALLOPTION_FULL_INSTALL
                       , INSTALLOPTION_APPSERVER
                       };

    return new Vector<String>(Arrays.asList(options));
  }

  /**
   * Returns a vector of installer options for an update installation. Options that display a divider
   * have the name "___".
   */
  public static Vector<String> getUpdateOptions()
  {
    // Nine entries, in which three dividers split the keys into four groups: the two update
    // options, the report, the license, and the two uninstall options.
    String[] options = { INSTALLOPTION_UPDATE_CONVERT
                       , INSTALLOPTION_UPDATE_APPSERVER
                       , INSTALLOPTION_DIVIDER__
                       , INSTALLOPTION_REPORT
                       , INSTALLOPTION_DIVIDER__
                       , INSTALLOPTION_LICENSE
                       , INSTALLOPTION_DIVIDER__
                       , INSTALLOPTION_UNINSTALL
                       , INSTALLOPTION_UNINSTALL_APP
                       };
    
    return new Vector<String>(Arrays.asList(options));
  }
  
  ///
  /// Gets the text of the installer page.
  ///
  public static String getPageText(String page)
  {
    // An unknown page is logged through the installer logger and its key is returned as the text,
    // so the caller never gets null.
    String text = (String)getInstance()._pageText.get(page);
    if ( null == text )
    {
      Installer.logger().error(Strings.formatString("installer.unknown.page", page));
      text = page;
    }
    return text;
  }

  ///
  /// Gets the title of the installer page.
  ///
  public static String getPageTitle(String page)
  {
    // Same fallback as getPageText: an unknown page logs an error and returns its own key as the
    // title.
    String text = (String)getInstance()._pageTitle.get(page);
    if ( null == text )
    {
      Installer.logger().error(formatString("installer.unknown.page", page));
      text = page;
    }
    return text;
  }

  /**
   * Gets the help text associated with the given option, or an empty String.
   */
  public static String getOptionHelp(String option)
  {
    // Missing help yields "" rather than null, so callers can display the result directly.
    String help = (String)getInstance()._optionHelp.get(option);
    if ( null == help )
      help = "";
    
    return help;
  }

  public static String getString(String mnemonic)
  {
    // Reads the bundle loaded for the current instance; how a missing key is handled depends on
    // InstallerResourceBundle.
    return getInstance()._bundle.getString(mnemonic);
  }

  public static String formatString(String mnemonic, Object... arguments)
  {
    // MessageFormat replaces {0}, {1} and so on with the arguments in order, so the pattern
    // "Cannot find {0}" with "a.txt" gives "Cannot find a.txt". Single quotes in the pattern act
    // as escapes, so a literal apostrophe must appear doubled in the bundle text.
    String text = getString(mnemonic);
    return MessageFormat.format(text, arguments);
  }
}
