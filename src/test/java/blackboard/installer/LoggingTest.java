package blackboard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.installer.logging.ProxyLogger;
import blackboard.installer.logging.StreamLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's log file and its copy into the installation, and progress relayed from
 * another writer through ProxyLogger's memory-mapped file.
 */
public class LoggingTest
{
  @TempDir
  Path _dir;

  @Test
  public void logFileIsMovedIntoTheInstallationLogs() throws Exception
  {
    Path config = InstallerTestSupport.writeConfig(_dir);
    Path logs = Files.createDirectories(_dir.resolve("dest/blackboard/logs"));
    Path cwd = Files.createDirectories(_dir.resolve("run"));

    // the licence is refused, so the run fails, and its log still goes to DEST/logs
    InstallerTestSupport.Run run = InstallerTestSupport.runJar(cwd, Map.of(),
        "-quiet", "-config", config.toString(), _dir.resolve("dest").toString());
    assertEquals(255, run.exit, run.out);
    String log = Files.readString(logs.resolve("bb-installer-log.txt"));
    assertTrue(log.contains("Suite Installer"), log);
    assertTrue(log.contains("Some settings are not valid."), log);
    assertFalse(Files.exists(cwd.resolve("bb-installer-log.txt")));
  }

  @Test
  public void progressFromTheBackendReachesTheLogger() throws Exception
  {
    String basedir = _dir.toString();
    ProxyLogger writer = new ProxyLogger(basedir);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ProxyLogger reader = new ProxyLogger(basedir, new StreamLogger(new PrintStream(out, true)));
    Thread thread = new Thread(reader);
    thread.start();

    writer.startProgress(11, "backend");
    writer.setProgress(5, "half");
    writer.setProgress(10, "all");
    writer.stopProgress();
    writer.terminate();
    thread.join(10000);
    assertFalse(thread.isAlive(), "the writer's end marker ends the reader");
    // 10 steps drawn as 50 marks (one for every 2 per cent), then the bar is closed
    assertEquals("Progress: " + "#".repeat(50) + System.lineSeparator(), out.toString());
    assertFalse(Files.exists(_dir.resolve(ProxyLogger.FILENAME)), "the reader removes the file");

    // as Installer.install ends its reader when the backend did not
    reader = new ProxyLogger(basedir, new StreamLogger(new PrintStream(out, true)));
    thread = new Thread(reader);
    thread.start();
    reader.terminate();
    thread.join(10000);
    assertFalse(thread.isAlive(), "terminate ends the reader");

    // where the folder for the map cannot be made, both sides go on without it
    String file = Files.createFile(_dir.resolve("file")).toString();
    writer = new ProxyLogger(file);
    writer.setProgress(5, "half");
    writer.terminate();
    reader = new ProxyLogger(file, new StreamLogger(new PrintStream(out, true)));
    reader.run();
    reader.terminate();
  }
}
