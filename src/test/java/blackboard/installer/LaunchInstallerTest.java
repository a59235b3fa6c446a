package blackboard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jar run as a user runs it.
 */
public class LaunchInstallerTest
{
  @TempDir
  Path _dir;

  @Test
  public void helpPrintsUsageAndExitsZero() throws Exception
  {
    InstallerTestSupport.Run run = InstallerTestSupport.runJar(_dir, Map.of(), "-h");
    assertEquals(0, run.exit);
    assertTrue(run.out.contains("-uninstall     Run an unattended uninstallation."), run.out);
    assertTrue(run.out.contains("DESTINATION    Install to the specified directory."), run.out);
  }
}
