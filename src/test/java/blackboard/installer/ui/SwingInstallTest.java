/*
 * Tests the Swing installer by running Installer.install on a daemon thread and driving its window
 * from the test thread. The workflow blocks in each page until a button is pressed. So each step
 * first waits for the page to become current, then clicks the forward button on the event thread.
 * Current means it is marked by a line-bordered label in the window's page list. Every lookup
 * walks the showing windows' component trees inside invokeAndWait, so Swing state is only read on
 * the event thread. A second test runs the jar with a null DISPLAY entry in its environment map
 * and expects the text UI's prompts in its output.
 */
package blackboard.installer.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.Installer;
import blackboard.installer.InstallerTestSupport;
import blackboard.installer.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Swing UI (-gui) under the virtual display, and the launcher's fall back to the text UI
 * without one.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class SwingInstallTest
{
  @TempDir
  Path _dir;

  @Test
  public void windowOpensOnWelcomeAndNextMovesThroughThePages() throws Exception
  {
    Path dest = Files.createDirectory(_dir.resolve("dest"));
    // Built with the Swing UI type and the en_US locale, so the forward button's text matches the
    // en_US string looked up below.
    Installer inst = new Installer(null, UIFactory.UI_TYPE_SWING, 2, "en_US");
    // as LaunchInstallerClass runs it; the workflow waits in the pages for the buttons
    Thread run = new Thread(() ->
    {
      try
      {
        inst.install(dest.toString());
      }
      catch (Exception e)
      {
        // Failures are only printed, so a broken workflow shows up as an awaitPage timeout naming
        // the page the window showed instead.
        e.printStackTrace();
      }
    });
    // Daemon, so a workflow still waiting for a button when the test ends does not keep the JVM
    // alive.
    run.setDaemon(true);
    run.start();

    // Buttons are found by their localized label, so this key must be the one the forward button
    // displays.
    String next = Strings.getString("installer.workflow.forward");
    awaitPage("installer.page.welcome");
    // awaitPage has already confirmed the welcome page, so the matching forward button belongs to
    // it and not to a page still being replaced.
    click(c -> c instanceof AbstractButton && next.equals(((AbstractButton) c).getText()));
    awaitPage("installer.page.destination");
    click(c -> c instanceof AbstractButton && next.equals(((AbstractButton) c).getText()));
    awaitPage("installer.page.installation");
    // Radio button texts carry their option number, so the full install option reads "1. "
    // followed by its string.
    String full = "1. " + Strings.getString("installer.installoption.full.install");
    // The installation page must open with the full install already selected, because the next
    // click accepts it without choosing.
    assertTrue(find(c -> c instanceof JRadioButton && ((JRadioButton) c).isSelected()
                         && full.equals(((JRadioButton) c).getText())) != null, "full install is not chosen");
    click(c -> c instanceof AbstractButton && next.equals(((AbstractButton) c).getText()));
    awaitPage("installer.page.licenseagreement");
    // the full install flow is listed down the left side
    assertTrue(find(c -> c instanceof JLabel && ((JLabel) c).getText().trim()
                         .equals(Strings.getPageTitle("installer.page.institution"))) != null, "no full install flow");
  }

  @Test
  public void withoutDisplayTheLauncherFallsBackToTheTextUI() throws Exception
  {
    Map<String, String> env = new HashMap<String, String>();
    env.put("DISPLAY", null);
    Path dest = Files.createDirectory(_dir.resolve("dest"));
    String out = InstallerTestSupport.runJar(_dir, env, "-gui", dest.toString()).out;
    assertTrue(out.contains("==== Welcome  (step 1 of 3)"), out);
    assertTrue(out.contains("Press Enter to continue."), out);
    assertTrue(out.contains("==== Destination  (step 2 of 3)"), out);
    assertTrue(out.contains("Installation directory [" + dest.resolve("blackboard") + "] : "), out);
  }

  /**
   * Waits until the page that the window marks as current in its page list is this one, then checks
   * that the window packs to a width that fits a 1280-pixel screen from where it opens.
   */
  private static void awaitPage(String pageId) throws Exception
  {
    String title = Strings.getPageTitle(pageId);
    Component current = null;
    // Polls every 50 ms, the sleep being the loop's update step, for at most 30 seconds; the last
    // label seen is kept for the failure message.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
    {
      // The current page is taken to be the first showing JLabel with a LineBorder, so this relies
      // on only the current entry of the page list having one.
      current = find(c -> c instanceof JLabel && ((JLabel) c).getBorder() instanceof LineBorder);
      // Labels are compared trimmed, so padding around a title does not stop a match.
      if (null != current && title.equals(((JLabel) current).getText().trim()))
      {
        // Measures the preferred size of the whole window holding the label, as packing would give
        // it, not its present size.
        int width = SwingUtilities.getWindowAncestor(current).getPreferredSize().width;
        assertTrue(width <= 940, title + " is " + width + " pixels wide");
        return;
      }
    }
    // Reports which title was marked instead, or that no marked label was found within the 30
    // seconds.
    throw new AssertionError("the window did not show " + title + ", but "
                             + (null == current ? "no page" : ((JLabel) current).getText()));
  }

  private static void click(Predicate<Component> which) throws Exception
  {
    // Every predicate passed here checks for AbstractButton first, so the cast holds; a null
    // result is caught by the assertion.
    AbstractButton button = (AbstractButton) find(which);
    assertTrue(null != button && button.isEnabled(), "no button to click");
    // doClick runs on the event thread and invokeAndWait returns only after its listeners have
    // run; the page change may still follow later, hence the awaitPage after each click.
    SwingUtilities.invokeAndWait(button::doClick);
  }

  /** The first showing component of the installer's windows that matches, looked up on the event thread. */
  private static Component find(Predicate<Component> which) throws Exception
  {
    AtomicReference<Component> found = new AtomicReference<Component>();
    SwingUtilities.invokeAndWait(() ->
    {
      // Searches each window in turn and stops taking results once one window has produced a
      // match, so the first showing window wins.
      for (Window w : Window.getWindows())
        if (w.isShowing() && null == found.get())
          found.set(find(w, which));
    });
    return found.get();
  }

  /**
   * Depth-first and parent before children: a component is tested before anything inside it, and
   * the first match in that order is returned.
   */
  private static Component find(Container parent, Predicate<Component> which)
  {
    for (Component c : parent.getComponents())
    {
      if (c.isShowing() && which.test(c))
        return c;
      // Recurses into hidden containers too, but their children cannot be showing, so nothing
      // inside them ever matches.
      if (c instanceof Container)
      {
        Component inner = find((Container) c, which);
        if (null != inner)
          return inner;
      }
    }
    return null;
  }
}
