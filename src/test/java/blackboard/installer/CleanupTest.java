/*
 * Exercises the update path on a real installed tree. Setup extracts the payload into a temporary
 * destination and saves the read-only settings as the installed bb-config.properties. It then
 * plants an old content-system settings file and calls readProperties again, so the installer now
 * treats the run as an update. Every test shares the one static Installer and tree, so files one
 * test writes stay for the others. backup() therefore expects a single time-stamped backup
 * directory for the whole class. Log checks record the log file's byte length before an action and
 * read only what was appended after it.
 */
package blackboard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.logging.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On an installed tree being updated: cleanup and backup of obsolete files (BbCleanup through
 * the archiver), rearranging extracted files (BbFileRearranger) and importing the content system's
 * old settings (ImportCSProperties).
 */
public class CleanupTest
{
  @TempDir
  static Path _dir;

  private static Installer _inst;
  private static Path _base;
  private static Path _courses;
  /**
   * Log length taken just before the second readProperties, so the import test reads only what
   * that re-read logged.
   */
  private static long _imported;

  /** An installed tree with an old content system settings file, then read again as an update. */
  @BeforeAll
  static void startOnInstalledTree() throws Exception
  {
    // writeConfig writes into the directory, so it must exist first; createDirectories returns the
    // cfg path to pass on.
    Path config = InstallerTestSupport.writeConfig(Files.createDirectories(_dir.resolve("cfg")));
    Path dest = _dir.resolve("dest");
    _inst = InstallerTestSupport.startInstaller(config, dest);
    // destdir() is the installation directory that readProperties resolved, which lies under dest
    // rather than being dest itself, so the tree is built there.
    _base = Paths.get(Installer.destdir());
    Installer.archiver().extract("payload", _base.toString());
    // A saved settings file is what makes the tree look installed, so the later readProperties of
    // the same dest reads it as an update.
    Installer.getReadOnlyProperties().save(_base + "/config/bb-config.properties");
    _courses = _base.resolve("csdata/courses");
    // The old file uses the old key names; the import test expects them back under the
    // bbconfig.cs.* names and the keystore password under its own key.
    write(_base.resolve("apps/bbcms/config/bbcms-install.properties"),
        "# old content system settings\nxythos.external.data.courses=" + _courses + "\ncms.db.sa.user=sa\n"
        + "bbconfig.collabserver.keystore.password=storepw\n");
    _imported = logLength();
    // At debug level the import logs each setting it sets, which lets the test check that the
    // password line is written masked.
    Installer.logger().setLoglevel(Logger.LOG_DEBUG);   // as -debug sets it
    _inst.readProperties(dest.toString());
  }

  @Test
  public void updateImportsTheOldContentSystemSettings() throws Exception
  {
    assertTrue(Installer.getInstallType().isUpdate());
    assertEquals(_courses.toString(), Installer.getProperty("bbconfig.cs.external.data.courses"));
    assertEquals("sa", Installer.getProperty("bbconfig.cs.db.sa.user"));
    assertEquals("true", Installer.getProperty("bbinstaller.basedir.contains.cs"));
    assertEquals("storepw", Installer.getProperty("bbconfig.collabserver.keystore.password"));
    // Only what was logged since _imported; other tests may append more before this runs, which
    // contains() tolerates.
    String log = logSince(_imported);
    assertTrue(log.contains("Setting bbconfig.collabserver.keystore.password to ********"), log);
  }

  @Test
  public void reportListsAndCleanBacksUpObsoleteFiles() throws Exception
  {
    write(_base.resolve("webapps/old.jsp"), "old page");
    Files.createDirectories(_base.resolve("webapps/empty"));
    // Snapshot of every path and size, so the comparison after report proves the report wrote,
    // moved and deleted nothing in the tree.
    Map<String, Long> before = tree();

    long at = logLength();
    Installer.archiver().report(_base.toString());
    // Obsolete paths are logged relative to the base with a leading slash.
    assertTrue(logSince(at).contains("Obsolete file: /webapps/old.jsp"));
    assertEquals(before, tree(), "a report changes nothing");

    // clean moves obsolete files into backups/<stamp>/ under their relative path, so the content
    // can be read back from there.
    Installer.archiver().clean(_base.toString());
    assertFalse(Files.exists(_base.resolve("webapps/old.jsp")));
    assertEquals("old page", Files.readString(backup().resolve("webapps/old.jsp")));
  }

  @Test
  public void cleanKeepsWhatTheRulesProtect() throws Exception
  {
    Path dataDir = Paths.get(Installer.getIfInstantiated("bbconfig.database.bbadmin.db.datadir"));
    List<Path> kept = List.of(
        _base.resolve("docs/BbLicense.txt"),                // in the payload
        write(_base.resolve("logs/old.log"), "x"),         // skipped directory
        write(_base.resolve("apps/tomcat/conf/wrapper.conf"), "x"), // skipped file
        write(_base.resolve("webapps/data.dbf"), "x"),             // a database file
        write(dataDir.resolve("control.txt"), "x"),        // database directory
        write(_courses.resolve("c1/file.txt"), "x"));      // content system directory
    assertTrue(dataDir.startsWith(_base), dataDir.toString());
    // the obsolete-name lists come from the payload: one written into the tree is replaced
    write(_base.resolve("config/remove-files.txt"), "logs/old.log\n");

    Installer.archiver().clean(_base.toString());
    for (Path p : kept)
    {
      assertTrue(Files.exists(p), p.toString());
    }
    // The payload's own list replaced the planted one: it begins with a "# " line, and the planted
    // text went to the backup unchanged.
    assertTrue(Files.readString(_base.resolve("config/remove-files.txt")).startsWith("# "));
    assertEquals("logs/old.log\n", Files.readString(backup().resolve("config/remove-files.txt")));
  }

  @Test
  public void rearrangeMovesLoginPagesAndDocs() throws Exception
  {
    write(_base.resolve("webapps/login/site1/login.jsp"), "site page");
    write(_base.resolve("docs/vi/guide.html"), "guide");

    // Per-site login directories move under webapps/login/custom and language directories under
    // docs move to content, leaving the old directories gone.
    new BbFileRearranger(_base.toString()).rearrange();
    assertEquals("site page", Files.readString(_base.resolve("webapps/login/custom/site1/login.jsp")));
    assertFalse(Files.exists(_base.resolve("webapps/login/site1")));
    assertEquals("guide", Files.readString(_base.resolve("content/vi/guide.html")));
    assertFalse(Files.exists(_base.resolve("docs/vi")));
    // The payload's login.jsp directly in webapps/login is not a per-site directory, so it stays
    // where it is.
    assertTrue(Files.exists(_base.resolve("webapps/login/login.jsp")));
    // a tree without webapps/login has no login pages to move
    new BbFileRearranger(_dir.resolve("cfg").toString()).rearrange();
  }

  @Test
  public void archiveListsADirectoryWithOrWithoutItsSubdirectories() throws Exception
  {
    // With false only the direct entries of payload are listed; directory entries end in "/", so
    // docs appears but the file inside it does not.
    List<String> top = Installer.archiver().list("payload", false);
    assertTrue(top.contains("payload/docs/"), top.toString());
    assertFalse(top.contains("payload/docs/BbLicense.txt"), top.toString());
    assertTrue(Installer.archiver().list("payload", true).contains("payload/docs/BbLicense.txt"));
  }

  /**
   * Returns the written file, so calls can sit directly in the list of paths that must survive.
   */
  private static Path write(Path file, String text) throws IOException
  {
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  /** The one time-stamped backup directory of this run. */
  private static Path backup() throws IOException
  {
    // Files.list is not recursive, so these are the stamp directories directly under backups; both
    // clean calls of the run must land in the same one.
    try (Stream<Path> s = Files.list(_base.resolve("backups")))
    {
      List<Path> stamps = s.collect(Collectors.toList());
      assertEquals(1, stamps.size(), stamps.toString());
      return stamps.get(0);
    }
  }

  /** Every path under the installation with its size (-1 for a directory). */
  private static Map<String, Long> tree() throws IOException
  {
    Map<String, Long> all = new TreeMap<String, Long>();
    try (Stream<Path> s = Files.walk(_base))
    {
      for (Path p : (Iterable<Path>) s::iterator)
      {
        // Relative keys in a TreeMap make the comparison independent of walk order; -1 marks a
        // directory, so an empty one such as webapps/empty still counts.
        all.put(_base.relativize(p).toString(), Files.isDirectory(p) ? -1L : Files.size(p));
      }
    }
    return all;
  }

  private static long logLength() throws IOException
  {
    return Files.size(Paths.get(_inst.getLogFilename()));
  }

  private static String logSince(long at) throws IOException
  {
    byte[] all = Files.readAllBytes(Paths.get(_inst.getLogFilename()));
    // The mark is a byte offset, so the bytes after it are decoded; the int casts hold for logs
    // under 2 GB.
    return new String(all, (int) at, all.length - (int) at, "UTF-8");
  }
}
