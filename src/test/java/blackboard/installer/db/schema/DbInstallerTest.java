package blackboard.installer.db.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Archiver;
import blackboard.installer.InstallerTestSupport;
import blackboard.installer.file.FileEntry;
import blackboard.installer.file.PhysicalFileEntry;
import blackboard.installer.file.ZipFileEntry;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DbInstaller: reaching the database from the backend's settings, and the schema
 * directories it hands to the updater and the report.
 */
public class DbInstallerTest
{
  @TempDir
  Path _dir;

  /**
   * The backend builds the installer from DEST/config/bb-config.properties. No server listens, so
   * the master connection (sys on Oracle, sa on SQL Server) is refused by the driver, quickly;
   * createAdminDatabase, updateSystemHistory and the rest all start from this instance.
   */
  @Test
  public void getInstanceReportsRefusedConnectionForOracleAndSqlServer() throws Exception
  {
    int port = InstallerTestSupport.freePort();
    String common = "bbconfig.database.bbadmin.machine.fullhostname=localhost\n"
        + "bbconfig.database.bbadmin.machine.portnumber=" + port + "\n"
        + "bbconfig.database.bbadmin.machine.systemuserpassword=syspw\n"
        + "bbconfig.database.bbadmin.db.name=bb_bb60_admin\nbbconfig.database.bbadmin.db.password=dbpw\n";
    String[][] cases = {
        {"bbconfig.database.type=oracle\nbbconfig.database.bbadmin.machine.instancename=ORCL\n", "ORA-12541"},
        {"bbconfig.database.type=mssql\n", "Connection refused"}};
    for (String[] c : cases)
    {
      Path home = Files.createTempDirectory(_dir, "home");
      Files.createDirectories(home.resolve("config"));
      Files.writeString(home.resolve("config/bb-config.properties"), c[0] + common);
      SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(SQLException.class,
          () -> DbInstaller.getInstance(new DbInstallProperties(home.toString()))));
      assertTrue(e.getMessage().contains(c[1]), e.toString());
    }
  }

  /**
   * manifest.txt: the root first, then the listed directories that exist, in file order (repeats
   * kept), comment and blank lines skipped; the File form and the FileEntry form agree.
   */
  @Test
  public void getSchemaDirsFollowsManifest() throws Exception
  {
    Path root = _dir.resolve("vi");
    for (String name : new String[] {"a", "b"})
    {
      Files.createDirectories(root.resolve(name));
      Files.writeString(root.resolve(name + "/schema.xml"), name);
    }
    Files.writeString(root.resolve("schema.xml"), "root");
    Files.writeString(root.resolve("manifest.txt"), "# sub-schemas\nb\n\n   \nmissing\n  a  \n#a\nb\n");
    DbInstaller installer = unconnected();

    List<String> fromFiles = new ArrayList<String>();
    for (File dir : installer.getSchemaDirs(root + "/"))
    {
      fromFiles.add(Files.readString(new File(dir, "schema.xml").toPath()));
    }
    assertEquals(List.of("root", "b", "a", "b"), fromFiles);

    List<FileEntry> entries = installer.getSchemaDirs("/vi/", new PhysicalFileEntry(_dir.toFile()));
    assertEquals(fromFiles, read(entries, "schema.xml"));
  }

  /**
   * The report's own path: the payload of the built jar, entry "payload" and "/system/database/admin/",
   * as DatabaseDetailsValidator passes them. manifest.txt and schema.xml are found in it.
   */
  @Test
  public void reportFindsManifestAndSchemaInJarPayload() throws Exception
  {
    FileEntry payload = new ZipFileEntry(Archiver.getArchiver(), "payload");
    List<FileEntry> dirs = unconnected().getSchemaDirs("/system/database/admin/", payload);
    assertEquals(1, dirs.size());
    assertTrue(read(dirs, "manifest.txt").get(0).contains("\n# sub-schema directories"));
    assertTrue(read(dirs, "schema.xml").get(0).trim().endsWith("<schema/>"));
  }

  private static List<String> read(List<FileEntry> dirs, String name) throws Exception
  {
    List<String> texts = new ArrayList<String>();
    for (FileEntry dir : dirs)
    {
      FileEntry file = dir.getFileEntry(name);
      assertNotNull(file, name);
      try (InputStream in = file.getInputStream())
      {
        texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return texts;
  }

  /** getSchemaDirs needs no connection, and getInstance cannot be had without one. */
  private static DbInstaller unconnected()
  {
    return new DbInstaller(new DbInstallProperties(new Properties()))
    {
      public void createAdminDatabase()
      {
      }
      public void createVIDatabases(String u, String p, String r, String s)
      {
      }
      public void dropAdminDatabase()
      {
      }
      public void dropJReportDatabase()
      {
      }
      public void dropVIDatabases(String u)
      {
      }
      public boolean schemaExists(String s)
      {
        return false;
      }
      public DbSchema getAdminDbSchema()
      {
        return null;
      }
      public DbSchema getVIDbSchema(String u, String p)
      {
        return null;
      }
      public DbSchema getVIStatsDbSchema(String u, String p)
      {
        return null;
      }
      public DbSchema getCMSAdminDbSchema()
      {
        return null;
      }
      public DbSchema getCMSDbSchema(String u, String p)
      {
        return null;
      }
    };
  }
}
