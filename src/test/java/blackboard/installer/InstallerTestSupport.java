package blackboard.installer;

import blackboard.installer.logging.Logger;
import blackboard.installer.ui.UIFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: the built installer jar, run as a user runs it or started in this JVM (each
 * test class gets a JVM of its own, as the installer is a singleton), and the settings a complete
 * config file holds.
 */
public class InstallerTestSupport
{
  public static final Path JAR = Paths.get(System.getProperty("installer.jar", "target/bb-installer.jar"))
      .toAbsolutePath();

  /** Every setting the pages ask for, as a -config file holds them; the licence file is refused. */
  public static String completeConfig(Path licence)
  {
    return String.join("\n",
        "bbconfig.database.type=oracle",
        "bbconfig.database.bbadmin.machine.instancename=ORCL",
        "bbconfig.database.bbadmin.machine.systemuserpassword=syspw",
        "bbconfig.database.bbadmin.db.password=dbpw",
        "antargs.default.vi.report.user.password=reportpw",
        "antargs.default.users.administrator.password=adminpw",
        "antargs.default.users.integration.password=intpw",
        "antargs.default.users.rootadmin.password=rootpw",
        "antargs.licensefile.path=" + licence,
        "bbconfig.admin.name=Administrator",
        "bbconfig.admin.email=admin@example.edu",
        "bbconfig.inst.name=Example College",
        "bbconfig.inst.city=Springfield",
        "bbconfig.inst.state=IL",
        "bbconfig.inst.zip=62701",
        "bbconfig.inst.country=US",
        "bbconfig.inst.type=Higher Education") + "\n";
  }

  /** Writes a licence file and a complete config file into dir; returns the config file. */
  public static Path writeConfig(Path dir) throws IOException
  {
    Path licence = Files.writeString(dir.resolve("licence.xml"), "<license/>\n");
    return Files.writeString(dir.resolve("install.properties"), completeConfig(licence));
  }

  /**
   * Starts the installer in this JVM, as the launcher does for an unattended run, and reads the
   * properties for dest (which validates the destination).
   */
  public static Installer startInstaller(Path config, Path dest) throws Exception
  {
    Installer inst = new Installer(null == config ? null : config.toString(), UIFactory.UI_TYPE_TEXT, Logger.LOG_INFO, "en_US");
    inst.setUnattended(true);
    inst.readProperties(dest.toString());
    return inst;
  }

  /** A localhost port that nothing listens on. */
  public static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** The output and exit code of a run of the jar. */
  public static class Run
  {
    public int exit;
    public String out;
  }

  /** Runs `java -jar <the jar> args` in cwd with extra environment (a null value removes one). */
  public static Run runJar(Path cwd, Map<String, String> env, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", JAR.toString()));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true);
    for (Map.Entry<String, String> e : env.entrySet())
    {
      if (null == e.getValue())
        pb.environment().remove(e.getKey());
      else
        pb.environment().put(e.getKey(), e.getValue());
    }
    File out = cwd.resolve("run-output.txt").toFile();
    pb.redirectOutput(out);
    Process p = pb.start();
    p.getOutputStream().close();
    if (!p.waitFor(180, TimeUnit.SECONDS))
    {
      p.destroyForcibly();
      throw new AssertionError("the installer did not end: " + Files.readString(out.toPath()));
    }
    Run run = new Run();
    run.exit = p.exitValue();
    run.out = Files.readString(out.toPath());
    return run;
  }

  /**
   * Typed answers for System.in, handed out a line at a time as a terminal does (the installer
   * opens a new reader for every answer).
   */
  public static InputStream typed(String... lines)
  {
    byte[] all = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
    return new ByteArrayInputStream(all)
    {
      @Override
      public synchronized int read(byte[] b, int off, int len)
      {
        int n = 0;
        int c;
        while (n < len && -1 != (c = read()))
        {
          b[off + n++] = (byte) c;
          if ('\n' == c)
            break;
        }
        return (0 == n) ? -1 : n;
      }

      @Override
      public synchronized int available()
      {
        return 0;
      }
    };
  }
}
