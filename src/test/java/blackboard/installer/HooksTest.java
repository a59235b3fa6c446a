/*
 * Runs the update's pre- and post-installation hooks against an installed tree whose database host
 * and port point at a localhost port nothing listens on, so every database connection is refused.
 * Setup extracts the payload, saves the settings and re-reads the destination so the run is an
 * update. All tests share the singleton installer. Two tests change shared state: one switches the
 * install type and one replaces the backend script, and each restores it in finally because test
 * order is not fixed. Log checks slice the log file from a byte mark taken before each action.
 */
package blackboard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.hook.HookException;
import blackboard.installer.hook.InstallerHook;
import blackboard.installer.hook.InstallerHookManager;
import blackboard.installer.hook.PostInstallationHook;
import blackboard.installer.hook.PreInstallationHook;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pre- and post-installation hooks of an update, found in the built jar. No database
 * server runs here, so the database settings point at a closed port on localhost.
 */
public class HooksTest
{
  /**
   * What getInstallType().toString() yields for this update; tests that change the type restore it
   * to this.
   */
  private static final String UPDATE = "installer.installoption.update.convert";

  @TempDir
  static Path _dir;

  private static Installer _inst;
  private static Path _backendLog;

  /** An installed tree (the payload and a saved bb-config.properties), then read again as an update. */
  @BeforeAll
  static void startOnInstalledTree() throws Exception
  {
    // freePort binds port 0 and closes the socket, so the connection is refused at once rather
    // than reaching a server.
    int port = InstallerTestSupport.freePort();
    Path config = InstallerTestSupport.writeConfig(Files.createDirectories(_dir.resolve("cfg")));
    // The complete config has no database host or port, so these appended lines supply them.
    Files.writeString(config, "bbconfig.database.bbadmin.machine.fullhostname=localhost\n"
        + "bbconfig.database.bbadmin.machine.portnumber=" + port + "\n", StandardOpenOption.APPEND);
    Path dest = _dir.resolve("dest");
    _inst = InstallerTestSupport.startInstaller(config, dest);
    Installer.archiver().extract("payload", Installer.destdir());
    Installer.getReadOnlyProperties().save(Installer.destdir() + "/config/bb-config.properties");
    _inst.readProperties(dest.toString());
    // The backend records each target it runs here, which is how the language pack comparison is
    // detected.
    _backendLog = Paths.get(Installer.destdir(), "logs", "backend.log");
  }

  @Test
  public void updateHooksStopOnTheRefusedDatabase() throws Exception
  {
    assertEquals(UPDATE, Installer.getInstallType().toString());
    // No error on the base directory means the destination is accepted as an installed tree.
    assertNull(Installer.validator().getError("bbconfig.basedir"));

    long at = logLength();
    // The manager turns a hook's failure into HookException and logs the stage's stop message,
    // checked below for both stages.
    assertThrows(HookException.class, () -> InstallerHookManager.runPreInstallationHooks(_inst));
    String log = logSince(at);
    assertTrue(log.contains("Connection refused"), log);
    assertTrue(log.contains("A pre-installation task failed. The installer cannot continue."), log);

    at = logLength();
    assertThrows(HookException.class, () -> InstallerHookManager.runPostInstallationHooks(_inst));
    log = logSince(at);
    assertTrue(log.contains("Connection refused"), log);
    assertTrue(log.contains("A post-installation task failed. The installer cannot continue."), log);
  }

  @Test
  public void eachHookOnAnUpdate() throws Exception
  {
    // Hooks are found in the built jar; the TreeSet sorts their names, so the expected string is
    // alphabetical and fails if a hook is added or removed.
    List<InstallerHook> hooks = new ArrayList<InstallerHook>(ConcreteClassLoader.loadConcreteClasses(PreInstallationHook.class));
    hooks.addAll(ConcreteClassLoader.loadConcreteClasses(PostInstallationHook.class));
    TreeSet<String> names = new TreeSet<String>();
    for (InstallerHook hook : hooks)
    {
      names.add(hook.getClass().getSimpleName());
    }
    assertEquals("[DatabaseConversionReportHookImpl, LocaleDiffToolHookImpl, MSSqlSettingsHookImpl, "
        + "ServerTypeUpdateHook, SystemHistoryUpdateHookImpl, XythosPostUpdateHook, XythosPreUpdateHook]",
        names.toString());

    // Each hook is run directly rather than through the manager, so each one's own failure and log
    // slice can be checked.
    for (InstallerHook hook : hooks)
    {
      String name = hook.getClass().getSimpleName();
      long at = logLength();
      HookException failure = null;
      try
      {
        hook.runHook(_inst);
      }
      catch (HookException e)
      {
        failure = e;
      }
      String log = logSince(at);
      if (name.startsWith("Xythos"))
      {
        // the content system's custom SQL needs the database: the refusal is the hook's failure
        assertTrue(null != failure && refused(failure), name);
      }
      else if (name.equals("DatabaseConversionReportHookImpl"))
      {
        // The report hook fails, yet the install type stays an update and exitStatus() stays
        // false.
        assertTrue(null != failure, name);
        assertTrue(log.contains("Connection refused"), log);
        assertTrue(log.contains("The update report could not be completed."), log);
        assertEquals(UPDATE, Installer.getInstallType().toString());
        assertFalse(_inst.exitStatus());
      }
      else if (name.equals("LocaleDiffToolHookImpl"))
      {
        // The comparison needs no database, so it succeeds and its backend target shows in
        // backend.log.
        assertNull(failure);
        assertTrue(Files.readString(_backendLog).contains("backend target: diff-language-pack"));
      }
      else
      {
        // server type, system history (and the SQL Server settings, Windows only) never stop the run
        assertNull(failure, name);
        if (!name.startsWith("MSSql"))
        {
          assertTrue(log.contains("Connection refused"), log);
        }
        if (name.startsWith("SystemHistory"))
        {
          assertTrue(log.contains("Could not record this installation in the system history."), log);
          // the installation's driver jar was added to the classpath first
          assertNotNull(Thread.currentThread().getContextClassLoader().getResource("README.txt"));
        }
      }
    }
  }

  @Test
  public void fullInstallSkipsTheUpdateHooks() throws Exception
  {
    // The type is changed on the shared singleton; finally sets it back to UPDATE so other tests
    // still see an update.
    Installer.setInstallType("installer.installoption.full.install");
    try
    {
      // Deleted first, so its absence afterwards shows the comparison's backend target never ran.
      Files.deleteIfExists(_backendLog);
      long at = logLength();
      InstallerHookManager.runPreInstallationHooks(_inst);
      InstallerHookManager.runPostInstallationHooks(_inst);
      String log = logSince(at);
      assertFalse(Files.exists(_backendLog), "no language pack comparison on a full install");
      // Both stages return without exception on a full install, even though the log reports these
      // failures.
      assertTrue(log.contains("Could not record this installation in the system history."), log);
      assertTrue(log.contains("The installation failed."), log);
    }
    finally
    {
      Installer.setInstallType(UPDATE);
    }
  }

  @Test
  public void failingLanguagePackComparisonStopsTheRun() throws Exception
  {
    // The comparison runs through this script, so replacing it with "exit 3" makes the backend
    // fail.
    Path script = Paths.get(Installer.destdir(), "tools", "admin", "ProductionInstaller.sh");
    String original = Files.readString(script);
    Files.writeString(script, "exit 3\n");
    try
    {
      InstallerHook hook = null;
      for (PostInstallationHook h : ConcreteClassLoader.loadConcreteClasses(PostInstallationHook.class))
      {
        if (h.getClass().getSimpleName().equals("LocaleDiffToolHookImpl"))
          hook = h;
      }
      // An effectively final copy for the lambda; if no such hook were found it would stay null
      // and the call would throw NullPointerException, failing assertThrows.
      InstallerHook diff = hook;
      HookException e = assertThrows(HookException.class, () -> diff.runHook(_inst));
      assertEquals("The language pack comparison failed.", e.getMessage());
    }
    finally
    {
      // The tree is shared by every test, so the script is put back even when an assertion fails.
      Files.writeString(script, original);
    }
  }

  private static boolean refused(Throwable t)
  {
    // Walks the cause chain, so a ConnectException wrapped at any depth counts as refused.
    for (; null != t; t = t.getCause())
    {
      if (t instanceof ConnectException)
        return true;
    }
    return false;
  }

  private static long logLength() throws Exception
  {
    return Files.size(Paths.get(_inst.getLogFilename()));
  }

  /** What the installer has written to its log file since it was the given length. */
  private static String logSince(long at) throws Exception
  {
    byte[] all = Files.readAllBytes(Paths.get(_inst.getLogFilename()));
    return new String(all, (int) at, all.length - (int) at, "UTF-8");
  }
}
