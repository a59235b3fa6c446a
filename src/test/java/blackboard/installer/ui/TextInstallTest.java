/*
 * Runs the text installer inside this JVM: System.out and System.err go into one buffer, and typed
 * answers are fed through System.in. The test walks the workflow with getNextPage and display,
 * then reads both the printed pages and the properties Installer kept. Installer's properties are
 * read once for the class and held statically, so both tests work on the same state. A
 * ServerSocket opened for the whole class gives the database server page a port where something
 * listens.
 */
package blackboard.installer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.BbConfig;
import blackboard.installer.Installer;
import blackboard.installer.InstallerTestSupport;
import blackboard.installer.Strings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text UI (-text) in this JVM: the workflow and its pages as Installer.install runs them, with
 * typed answers. The licence file page refuses every licence and the database passwords page needs
 * a database server, so the walk steps over those two.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TextInstallTest
{
  /**
   * Static, so one directory serves the whole class, matching the single readProperties call in
   * startInstaller.
   */
  @TempDir
  static Path _dir;

  /**
   * Both streams write here; each test resets it before the output it checks.
   */
  private static ByteArrayOutputStream _out = new ByteArrayOutputStream();
  /**
   * Captured when the class loads, before startInstaller swaps the streams, so restore can put the
   * real ones back.
   */
  private static PrintStream _stdout = System.out;
  private static PrintStream _stderr = System.err;
  /** Stands for a listening database server on the database server page (no JDBC talks to it). */
  private static ServerSocket _listener;

  @BeforeAll
  static void startInstaller() throws Exception
  {
    // the text UI prints pages to System.out and logs refusals to System.err
    PrintStream ps = new PrintStream(_out, true, StandardCharsets.UTF_8);
    // The PrintStream flushes automatically, so everything a page prints is in the buffer by the
    // time display returns.
    System.setOut(ps);
    System.setErr(ps);
    // Port 0 lets the system pick a free port; the socket stays open until restore, so the port
    // keeps listening through both tests.
    _listener = new ServerSocket(0);
    Path dest = Files.createDirectory(_dir.resolve("dest"));
    // Loads the installer's properties for an empty destination, which the summary later reports
    // as a clean install.
    new Installer(null, UIFactory.UI_TYPE_TEXT, 2, "en_US").readProperties(dest.toString());
  }

  @AfterAll
  static void restore() throws Exception
  {
    // Closed before the streams are restored, ending the listening port the database page relied
    // on.
    _listener.close();
    System.setOut(_stdout);
    System.setErr(_stderr);
  }

  @Test
  public void fullInstallPagesReachSummaryAndRefuseWrongEntries() throws Exception
  {
    // freePort gives ports nothing listens on: they are accepted for the application server and,
    // as closed, refused for the database.
    String appPort = freePort();
    String closed = freePort();
    String dbPort = String.valueOf(_listener.getLocalPort());
    // Answers are consumed in page order, and each refusal takes one extra answer at the same
    // prompt. So the database port takes "abc", then closed, then dbPort, and the administrator
    // name takes "" and then "Administrator".
    System.setIn(InstallerTestSupport.typed(
        "", "", "1", "Y",                                   // welcome, destination, full install, licence agreement
        "", "",                                             // JDK, shared content
        "", "", appPort, freePort(),                        // appserver
        "localhost", "", "abc", closed, dbPort,             // database server: two refusals
        "", "",                                             // database files
        "", freePort(), freePort(), "",                     // collab server, mail server
        "adminpw", "intpw", "rootpw",
        "", "Administrator", "admin@example.edu", "Example College", "2",   // empty name refused
        "Springfield", "IL", "62701", "US",
        "2",                                                // server type: Production
        ""));                                               // summary
    // Drops output printed during setup, so only this walk's pages are checked.
    _out.reset();
    Workflow flow = Installer.workflow();
    // Passing null asks the workflow for its first page; each later call passes the page just
    // shown.
    UIPage page = flow.getNextPage(null);
    while (!"installer.page.summary".equals(page.pageId()))
    {
      // These two pages are never displayed at all, not just left unchecked, so they read none of
      // the typed answers and the flow moves straight past them.
      if (!page.pageId().equals("installer.page.licensefile") && !page.pageId().equals("installer.page.databasepasswords"))
        assertEquals(Workflow.WORKFLOW_NEXT, page.display(), page.pageId());
      page = flow.getNextPage(page);
    }
    assertEquals(Workflow.WORKFLOW_NEXT, page.display());
    String out = _out.toString(StandardCharsets.UTF_8);

    assertTrue(out.contains("==== Summary  (step 17 of 18)"), out);
    // The destination was empty when properties were read, so the summary speaks of a clean
    // install.
    assertTrue(out.contains(Strings.getString("installer.install.clean.install")), out);
    assertEquals("installer.installoption.full.install", Installer.getProperty("bbinstaller.installation.type"));
    assertEquals(appPort, Installer.getProperty("bbconfig.appserver.portnumber"));
    assertEquals("adminpw", Installer.getProperty("antargs.default.users.administrator.password"));
    // The answer "2" on the institution page was stored as the type's name, "Higher Education",
    // not as the number.
    assertEquals("Higher Education", Installer.getProperty("bbconfig.inst.type"));
    assertEquals("US", Installer.getProperty("bbconfig.inst.country"));
    assertEquals("Production", Installer.getProperty("bbconfig.server.type"));

    // each refusal shows its message, then the same prompt again, which takes the next answer
    assertRefused(out, Strings.formatString("installer.port.not.a.number", "abc"), "bbconfig.database.bbadmin.machine.portnumber");
    // The closed port has nothing listening, which the database port must have.
    assertRefused(out, Strings.formatString("installer.port.not.in.use", closed), "bbconfig.database.bbadmin.machine.portnumber");
    // After both refusals the listener's port is the value kept.
    assertEquals(dbPort, Installer.getProperty("bbconfig.database.bbadmin.machine.portnumber"));
    // The expected message takes the field's label from BbConfig, as the page's message does.
    assertRefused(out, Strings.formatString("installer.empty.value", BbConfig.getLabel("bbconfig.admin.name")), "bbconfig.admin.name");
    assertEquals("Administrator", Installer.getProperty("bbconfig.admin.name"));
  }

  @Test
  public void summaryTellsWhetherAnUpdateChangesTheInstalledSettings() throws Exception
  {
    // Placed under the base directory read at setup, the location of an installation's
    // configuration that the summary compares against.
    Path config = Files.createDirectories(Path.of(Installer.getProperty("bbconfig.basedir"), "config"))
        .resolve("bb-config.properties");
    String update = Strings.getString("installer.install.update");
    String same = Strings.getString("installer.install.nochanges");
    try
    {
      // Switches the workflow to the update option, so the summary compares the settings with the
      // installed ones instead of reporting a clean install.
      Installer.workflow().handleOption("installer.installoption.update.convert");
      // Created once and displayed twice, so only the configuration file changes between the two
      // displays.
      UIPage summary = Installer.workflow().createPage("installer.page.summary");

      // Saves the current properties as the installed configuration, so nothing differs and the
      // summary must say there are no changes.
      Installer.getReadOnlyProperties().save(config.toString());
      String out = showSummary(summary);
      assertTrue(out.contains(same) && !out.contains(update), out);

      // Appends a second maxthreads entry whose value has a "1" added to the end, so a value of 50
      // would read 501. The installed settings now differ from the current ones.
      Files.writeString(config, "bbconfig.appserver.maxthreads=" + Installer.getProperty("bbconfig.appserver.maxthreads") + "1\n",
                        StandardOpenOption.APPEND);
      out = showSummary(summary);
      assertTrue(out.contains(update) && !out.contains(same), out);
    }
    finally
    {
      // Removed even when an assertion fails, so the configuration does not remain under the
      // shared base directory.
      Files.delete(config);
    }
  }

  private static String showSummary(UIPage summary)
  {
    // The summary waits for one Enter, supplied as a single empty answer.
    System.setIn(InstallerTestSupport.typed(""));
    _out.reset();
    assertEquals(Workflow.WORKFLOW_NEXT, summary.display());
    return _out.toString(StandardCharsets.UTF_8);
  }

  private static void assertRefused(String out, String message, String property)
  {
    int i = out.indexOf(message);
    assertTrue(-1 != i, message + " not in: " + out);
    // The field's label must occur after the message, showing the prompt was asked again after the
    // refusal.
    assertTrue(-1 != out.indexOf(BbConfig.getLabel(property), i), "not asked again: " + out);
  }

  private static String freePort() throws Exception
  {
    return String.valueOf(InstallerTestSupport.freePort());
  }
}
