package blackboard.installer.db.schema;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.InitializationException;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.impl.MSSqlSchema;
import blackboard.db.schema.impl.OracleSchema;
import blackboard.installer.InstallerTestSupport;
import blackboard.installer.db.datatemplate.DataTemplateUpdater;
import blackboard.installer.file.FileEntry;
import blackboard.installer.file.PhysicalFileEntry;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * DbSchemaUpdater, DbSchemaConversionReporter, DbSchemaExporter and DataTemplateUpdater, each
 * from its public entry point up to the database, where no server listens.
 */
public class DbSchemaJobsTest
{
  @TempDir
  Path _dir;

  int _port;

  File _schemaDir;

  @BeforeEach
  public void setUp() throws Exception
  {
    _port = InstallerTestSupport.freePort();
    _schemaDir = Files.createDirectories(_dir.resolve("system/database/vi")).toFile();
    Files.writeString(_dir.resolve("system/database/vi/schema.xml"), "<schema><table name=\"demo\">"
        + "<column name=\"pk1\" data-type=\"int\" nullable=\"false\"/></table></schema>");
  }

  /**
   * The update parses schema.xml, then asks for the table's definition and is refused.
   * Without tables, the refusal met by a conversion thread is reported after the threads join.
   */
  @Test
  public void schemaUpdaterReportsRefusedConnection() throws Exception
  {
    DbSchemaUpdater updater = new DbSchemaUpdater(List.of(_schemaDir), unreachableSchema(), config(), "bb_bb60");
    assertRefused(updater::update);
    File stats = Files.createDirectories(_dir.resolve("system/database/stats")).toFile();
    assertRefused(new DbSchemaUpdater(stats, unreachableSchema(), config(), "bb_bb60")::update);
  }

  /** canConvert reads the current table definition and is refused. */
  @Test
  public void conversionReporterReportsRefusedConnection() throws Exception
  {
    List<FileEntry> dirs = List.of(new PhysicalFileEntry(_schemaDir));
    assertRefused(new DbSchemaConversionReporter(dirs, unreachableSchema(), config())::canConvert);
  }

  /**
   * The exporter takes connected SQL Server and Oracle schemas; building them is refused
   * and nothing is written.
   */
  @Test
  public void exporterReportsRefusedConnection() throws Exception
  {
    File out = new File(_dir.toFile(), "export");
    assertRefused(() -> new DbSchemaExporter(new MSSqlSchema("localhost", "" + _port, null, "bb_bb60", "sa", "pw"),
        new OracleSchema("localhost", "" + _port, "ORCL", "bb_bb60", "pw")).export(out));
    assertFalse(out.exists());
  }

  /**
   * update() reads the licence first, from bbconfig.basedir, and the licence stand-in
   * refuses it before any template row reaches the database.
   */
  @Test
  public void dataTemplateUpdaterStopsAtRefusedLicence() throws Exception
  {
    Files.createDirectories(_dir.resolve("system/database/vi/datatemplates"));
    Files.writeString(_dir.resolve("system/database/vi/datatemplates/main_templates.lst"), "demo:pk1\n");
    Files.writeString(_dir.resolve("system/database/vi/datatemplates/demo.txt"), "pk1\n1\n");
    DataTemplateUpdater updater = new DataTemplateUpdater(List.of(_schemaDir), unreachableSchema(), config(),
        new DbSchemaLogger());
    InitializationException e = assertThrows(InitializationException.class, updater::update);
    assertTrue(e.getMessage().endsWith(_dir + "/config/license/blackboard-license.xml.new"), e.getMessage());
  }

  private Properties config()
  {
    Properties props = new Properties();
    props.setProperty("bbconfig.basedir", _dir.toString());
    props.setProperty("bbconfig.base.shared.dir", _dir.resolve("content").toString());
    return props;
  }

  /** Runs the call and expects the driver's refused connection, without hanging. */
  private static void assertRefused(Executable call)
  {
    SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(SQLException.class, call));
    assertTrue(e.getMessage().contains("Connection refused") || e.getMessage().contains("ORA-12541"), e.toString());
  }

  /**
   * A SQL Server schema as the callers get it, except that it connects on first use rather than
   * when built: every database call connects and is refused by the driver.
   */
  private DbSchema unreachableSchema()
  {
    return (DbSchema) Proxy.newProxyInstance(DbSchema.class.getClassLoader(), new Class<?>[] {DbSchema.class},
        (proxy, method, args) ->
        {
          switch (method.getName())
          {
            case "getSchemaName":
              return "bb_bb60";
            case "getImplDataType":
              return ((String) args[0]).toLowerCase();
            case "isOracle":
              return false;
            case "isSqlServer":
              return true;
            case "getDatabaseType":
              return DbSchema.DatabaseType.SQLSERVER;
            default:
              new MSSqlSchema("localhost", "" + _port, null, "bb_bb60", "sa", "pw");
              throw new AssertionError("connected to localhost:" + _port);
          }
        });
  }
}
