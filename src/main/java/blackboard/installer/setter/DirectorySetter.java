/*
 * Derives install directories, the Java home and the OS separators from the running system and
 * from other properties. Most keys are built from a parent key: the branch asks the installer's
 * setter to determine and set the parent first, reads it back with getIfInstantiated, then appends
 * a fixed suffix or normalizes it for Windows, and returns null if the parent is still unset. The
 * chains run basedir to base.shared.dir to the storage subdirectories, and basedir to database
 * datadir to its .win form to the MSSQL log dir. Unknown keys log a warning and return null.
 */
package blackboard.installer.setter;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used to set various directories used during the installation.
 * An example is the base directory.
 */
public class DirectorySetter implements Setter {

   private static final String[] _bbDirsUnix = { "/usr/local" };

   /**
    * Windows drive roots are probed in this order, and the first one also gives the fallback, so
    * the result is "C:/blackboard" when no candidate exists.
    */
   private static final String[] _bbDirsWindows = { "C:", "D:", "E:", "F:" };

   /*
    * The file name for the keystore file. A slash is prepended to ensure that it
    * is under the directory BASEDIR.
    */
   private static final String COLLAB_KEYSTORE_FILENAME = "/apps/collab-server/config/collab.keystore";

   /*
    * Directory containing items which are blackboard content
    */
   private static final String CONTENT_DIR = "/content";

   /*
    * Directory used for external data for Content Systems
    */
   private static final String CMS_STORAGE_DIR = "/storage";
       
    /*
    * Default directories below basedir.
    */
  private static final String MSSQL_DIR = "/mssql/data";
  /**
   * Used for datadir whenever the OS is not Windows or basedir is not yet instantiated.
   */
  private static final String ORACLE_DIR = "/oracle/data";
      
  private static final List<String> _properties = Arrays.asList(new String[] { 
    "bbconfig.basedir",
    "bbconfig.basedir.win",
    "bbconfig.base.shared.dir",
    "bbconfig.base.shared.dir.win",
    "bbconfig.collabserver.keystore.filename",
    "bbconfig.database.bbadmin.db.datadir",
    "bbconfig.database.bbadmin.db.datadir.win",
    "bbconfig.database.bbadmin.db.mssql.logdir.win",
    "bbconfig.database.bbadmin.db.oracle.indexdir",
    "bbconfig.java.home",
    "bbconfig.java.home.win",
    "bbconfig.os.file.separator",
    "bbconfig.os.path.separator",
    "bbconfig.cs.external.data.courses",
    "bbconfig.cs.external.data.inst",
    "bbconfig.cs.external.data.library",
    "bbconfig.cs.external.data.orgs",
    "bbconfig.cs.external.data.users"
  } );

 /**
  * Returns the first candidate plus "/blackboard" that exists on disk, e.g.
  * "/usr/local/blackboard" on Unix. When none exists it still returns the first candidate's path,
  * so the result is never null.
  */
 protected String findBlackboardDir() {
    String[] dirs = _bbDirsUnix;
    if (Properties.osIsWindows()) {
      dirs = _bbDirsWindows;
    }
    for (int i = 0; i < dirs.length; i++) {
      String dir = dirs[i] + "/blackboard";
      if (new File(dir).exists()) {
        return dir;
      }
    }
    return(dirs[0] + "/blackboard");
  }

  public List<String> properties() { return _properties; }

  public String set(String setting) throws IOException {
    String result = null;

    if (setting.equals("bbconfig.basedir")) {
      // A basedir that is already instantiated is kept; only an unset one is probed on disk.
      result = Installer.getIfInstantiated("bbconfig.basedir");
      if (null == result) {
        result = findBlackboardDir();
      }
    }
    else if (setting.equals("bbconfig.basedir.win")) {
      // Determining the parent first lets this key be requested before basedir is known; the other
      // derived keys below use the same order with their own parents.
      Installer.setter().determineAndSet("bbconfig.basedir");
      String s = Installer.getIfInstantiated("bbconfig.basedir");
      if (null != s) {
        result = Properties.normalizePathname(s);
      }
    }
    else if (setting.equals("bbconfig.base.shared.dir")) {
      Installer.setter().determineAndSet("bbconfig.basedir");
      String s = Installer.getIfInstantiated("bbconfig.basedir");
      if (null != s) {
        // e.g. "/usr/local/blackboard" becomes "/usr/local/blackboard/content".
        result = s + CONTENT_DIR;
      }
    }
    else if (setting.equals("bbconfig.base.shared.dir.win")) {
      Installer.setter().determineAndSet("bbconfig.base.shared.dir");
      String s = Installer.getIfInstantiated("bbconfig.base.shared.dir");
      if (null != s) {
        result = Properties.normalizePathname(s);
      }
    }
    else if (setting.equals("bbconfig.database.bbadmin.db.datadir.win")) {
      Installer.setter().determineAndSet("bbconfig.database.bbadmin.db.datadir");
      String s = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.datadir");
      if (null != s) {
        result= Properties.normalizePathname(s);
      }
    }
    else if (setting.equals("bbconfig.database.bbadmin.db.oracle.indexdir")) {
      // The Oracle index directory reuses the data directory unchanged.
      Installer.setter().determineAndSet("bbconfig.database.bbadmin.db.datadir");
      result = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.datadir");
    }
    else if (setting.equals("bbconfig.database.bbadmin.db.datadir")) {
      // Unlike the other derived branches, this one reads basedir through getProperty without
      // first asking for it to be determined, so it relies on basedir having been set earlier.
      String s = Installer.getIfInstantiated("bbconfig.basedir");
      if (null != s && Properties.osIsWindows()) {
        result = Installer.getProperty("bbconfig.basedir") + MSSQL_DIR;
      }
      else {
        // e.g. basedir "/usr/local/blackboard" gives "/usr/local/blackboard/oracle/data".
        result = Installer.getProperty("bbconfig.basedir") + ORACLE_DIR;
      }
    }
    else if (setting.equals("bbconfig.database.bbadmin.db.mssql.logdir.win")) {
      // The MSSQL log directory is the Windows-form data directory itself.
      Installer.setter().determineAndSet("bbconfig.database.bbadmin.db.datadir.win");
      result = Installer.getIfInstantiated("bbconfig.database.bbadmin.db.datadir.win");
    }
    else if (setting.equals("bbconfig.java.home")) {
      /* Set the default to something reasonable. If neither "JAVA_HOME" nor
       * "java.home" is available as a system property an exception is thrown.
       */
      result = System.getProperty("JAVA_HOME");
      if (null == result) {
          result = System.getProperty("java.home");
      }
      if (null == result) {
        throw new IOException(Strings.getString("installer.cannot.find.java.home"));
      }
      
      // Trace: "C:\Program Files\Java\jre1.8" becomes "C:/Program Files/Java/jre1.8" here, then
      // "C:/Program Files/Java/jdk1.8" after the jre-to-jdk replace, then "C:/Java/jdk1.8" once
      // "/program files" is cut.
      result = result.replace('\\', '/');
      // A trailing /jre or /j2re folder is stripped so the path points at its parent, e.g.
      // "/opt/java/jre" becomes "/opt/java"; these end checks ignore case.
      if (result.toLowerCase().endsWith("/jre")) {
        result = result.substring(0, result.length()-4);
      }
      if (result.toLowerCase().endsWith("/j2re")) {
        result = result.substring(0, result.length()-5);
      }
      // These replacements are case-sensitive and change every occurrence, while the removals
      // below cut only the first match and ignore case.
      result = result.replace("j2re", "j2sdk");
      result = result.replace("jre", "jdk");
      result = removeSubstring(result, "\\program files", false);
      result = removeSubstring(result, "/program files", false);
      File dir = new File(result);
      // When the rewritten path is not on disk, a "java" segment is dropped as well, e.g.
      // "C:/Java/jdk1.8" becomes "C:/jdk1.8".
      if (!dir.exists() && !dir.isDirectory()) {
        result = removeSubstring(result, "\\java", false);
        result = removeSubstring(result, "/java", false);
      }
    }
    else if (setting.equals("bbconfig.java.home.win")) {
      Installer.setter().determineAndSet("bbconfig.java.home");
      String s = Installer.getIfInstantiated("bbconfig.java.home");
      if (null != s) {
        result = Properties.normalizePathname(s);
      }
    }
    else if (setting.equals("bbconfig.cs.external.data.courses")) {
      Installer.setter().determineAndSet("bbconfig.base.shared.dir");
      String s = Installer.getIfInstantiated("bbconfig.base.shared.dir");
      if (null != s) {
        // e.g. shared dir "/usr/local/blackboard/content" gives
        // "/usr/local/blackboard/content/storage/courses"; the four storage branches below differ
        // only in the last segment.
        result = s + CMS_STORAGE_DIR + "/courses";
      }
    }
    else if (setting.equals("bbconfig.cs.external.data.inst")) {
      Installer.setter().determineAndSet("bbconfig.base.shared.dir");
      String s = Installer.getIfInstantiated("bbconfig.base.shared.dir");
      if (null != s) {
        result = s + CMS_STORAGE_DIR + "/institution";
      }
    }
    else if (setting.equals("bbconfig.cs.external.data.library")) {
      Installer.setter().determineAndSet("bbconfig.base.shared.dir");
      String s = Installer.getIfInstantiated("bbconfig.base.shared.dir");
      if (null != s) {
        result = s + CMS_STORAGE_DIR + "/library";
      }
    }
    else if (setting.equals("bbconfig.cs.external.data.orgs")) {
      Installer.setter().determineAndSet("bbconfig.base.shared.dir");
      String s = Installer.getIfInstantiated("bbconfig.base.shared.dir");
      if (null != s) {
        result = s + CMS_STORAGE_DIR + "/orgs";
      }
    }
    else if (setting.equals("bbconfig.cs.external.data.users")) {
      Installer.setter().determineAndSet("bbconfig.base.shared.dir");
      String s = Installer.getIfInstantiated("bbconfig.base.shared.dir");
      if (null != s) {
        result = s + CMS_STORAGE_DIR + "/users";
      }
    }
    else if (setting.equals("bbconfig.os.file.separator")) {
      // Taken from the JVM running the installer, not from a parent key.
      result = File.separator;
    }
    else if (setting.equals("bbconfig.os.path.separator")) {
      result = File.pathSeparator;
    }
    else if (setting.equals("bbconfig.collabserver.keystore.filename")) {
      Installer.setter().determineAndSet("bbconfig.basedir");
      String s = Installer.getIfInstantiated("bbconfig.basedir");
      if (null != s) {
        // COLLAB_KEYSTORE_FILENAME starts with a slash, so it joins basedir directly.
        result = s + COLLAB_KEYSTORE_FILENAME;
      }
    }
    else {
      Installer.logger().warning(
        Strings.formatString(
          "installer.uninstantiated.key",
          setting
        )
      );
    }

    return result;
  }

  /**
   * Removes the characters from i inclusive to j exclusive, e.g. cutString("abcdef", 1, 3) gives
   * "adef". An out-of-range or empty span, including i = -1 from a failed search, returns s
   * unchanged.
   */
  public static String cutString(String s, int i, int j) {
    if (i >= 0 && j <= s.length() && i < j) {
      s = s.substring(0, i) + s.substring(j, s.length());
    }
    return s;
  }

  public static String removeSubstring(String source, String substring, boolean caseSensitive) {
    // only the search ignores case; the rest of the path keeps its own
    int i = caseSensitive ? source.indexOf(substring)
                          : source.toLowerCase().indexOf(substring.toLowerCase());
    // With no match i is -1, which cutString rejects, so the source comes back as it was.
    return cutString(source, i, i + substring.length());
  }

}
