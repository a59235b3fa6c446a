/*
 * Parses a fixed schema directory and a pair of custom SQL files, and compares the results with
 * expected text. parse writes schema.xml and sequences into the test's temporary directory and
 * runs SchemaXmlParser over it. The describe helpers flatten each table definition into one line
 * per column, check constraint, primary key, unique constraint, foreign key and index, so a whole
 * table is checked with a single list comparison.
 */
package blackboard.installer.db.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema.DatabaseType;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files a schema directory holds, read as DbSchemaUpdater reads them: schema.xml and
 * sequences (SchemaXmlParser) and custom SQL files (MiscUtil.readSqlFromFile).
 */
public class SchemaFilesTest
{
  /**
   * Each attribute case is present: an identity with a sequence cache, upper-case FALSE, an empty
   * default beside an absent one, named and unnamed value constraints, single and listed
   * availability, and a primary key, unique constraint, foreign key and index both with and
   * without names.
   */
  private static final String SCHEMA_XML = String.join("\n",
      "<schema>",
      "  <table name=\"demo_parent\">",
      "    <column name=\"pk1\" data-type=\"int\" nullable=\"false\" identity=\"true\" sequence-cache=\"20\"/>",
      "    <column name=\"handle\" data-type=\"nvarchar(64)\" nullable=\"FALSE\" default=\"\"/>",
      "    <column name=\"title\" data-type=\"nvarchar(255)\"/>",
      "    <column name=\"status\" data-type=\"varchar(1)\" nullable=\"false\" default=\"'A'\">",
      "      <value-constraint name=\"demo_parent_status_ck\">",
      "        <accepted-value value=\"A\"/><accepted-value value=\"I\"/>",
      "      </value-constraint>",
      "    </column>",
      "    <primary-key name=\"demo_parent_pk\"><columnref name=\"pk1\"/></primary-key>",
      "    <unique-constraint name=\"demo_parent_handle_uq\" availability=\"ORACLE\">",
      "      <columnref name=\"handle\"/>",
      "    </unique-constraint>",
      "    <index name=\"demo_parent_title_ix\" unique=\"true\" case-insensitive=\"true\"><columnref name=\"title\"/></index>",
      "  </table>",
      "  <table name=\"demo_child\">",
      "    <column name=\"pk1\" data-type=\"int\" nullable=\"false\" identity=\"true\"/>",
      "    <column name=\"parent_pk1\" data-type=\"int\" nullable=\"false\"/>",
      "    <column name=\"kind\" data-type=\"char(1)\"><value-constraint><accepted-value value=\"X\"/></value-constraint></column>",
      "    <primary-key><columnref name=\"pk1\"/></primary-key>",
      "    <unique-constraint><columnref name=\"kind\"/><columnref name=\"parent_pk1\"/></unique-constraint>",
      "    <foreign-key name=\"demo_child_fk1\" reference-table=\"demo_parent\" on-delete=\"cascade\"",
      "        availability=\"ORACLE, SQLSERVER\"><columnref name=\"parent_pk1\"/><fk-columnref name=\"pk1\"/></foreign-key>",
      "    <foreign-key reference-table=\"demo_parent\"><columnref name=\"kind\"/></foreign-key>",
      "    <index><columnref name=\"parent_pk1\"/></index>",
      "  </table>",
      "</schema>");

  @TempDir
  Path _dir;

  /** schema.xml and sequences become the definitions DbSchemaUpdater compares. */
  @Test
  public void parsesSchemaAndSequencesIntoDefinitions() throws Exception
  {
    SchemaDefinition schema = parse();
    assertEquals(2, schema.getTableDefinitions().size());
    // Traced: nullable="FALSE" still reads as false, default="" gives an empty default where an
    // absent default gives null, pk1's sequence is demo_parent_seq with cache 20, and
    // availability="ORACLE" leaves the unique constraint unavailable on SQL Server.
    assertEquals(List.of(
        "demo_parent",
        "column pk1 int nullable=false default=null identity=true sequence=demo_parent_seq/20",
        "column handle nvarchar(64) nullable=false default= identity=false sequence=null",
        "column title nvarchar(255) nullable=true default=null identity=false sequence=null",
        "column status varchar(1) nullable=false default='A' identity=false sequence=null",
        "check demo_parent_status_ck [status] generated=false oracle=true sqlserver=true values=[A, I]",
        "pk demo_parent_pk [pk1] generated=false oracle=true sqlserver=true",
        "unique demo_parent_handle_uq [handle] generated=false oracle=true sqlserver=false",
        "index demo_parent_title_ix [title] unique=true case-insensitive=true"),
        describe(schema.getTableDefinitions().get(0)));
    List<String> sequences = new ArrayList<String>();
    for (SequenceDefinition seq : schema.getSequenceDefinitions())
    {
      sequences.add(seq.getSequenceName() + "/" + seq.getSequenceCache());
    }
    // Sequences keep the file's order; DEMO_PARENT_SEQ comes back lower-cased, and demo_child_seq,
    // listed without a number, has a null cache.
    assertEquals(List.of("demo_parent_seq/20", "demo_child_seq/null"), sequences);
  }

  /**
   * An unnamed check constraint (value-constraint without name) is generated-named, like the
   * unnamed primary key, unique constraint, foreign key and index.
   */
  @Test
  public void unnamedConstraintsAndIndexGetGeneratedNames() throws Exception
  {
    // The unnamed check, primary key, unique constraint and second foreign key carry an empty name
    // with generated=true, while the unnamed index is named from table and column, demo_child plus
    // parent_pk1 plus _ix. The foreign key without fk-columnref refers to no columns and has
    // on-delete NONE, and "ORACLE, SQLSERVER", space included, enables both databases.
    assertEquals(List.of(
        "demo_child",
        "column pk1 int nullable=false default=null identity=true sequence=demo_child_seq/null",
        "column parent_pk1 int nullable=false default=null identity=false sequence=null",
        "column kind char(1) nullable=true default=null identity=false sequence=null",
        "check  [kind] generated=true oracle=true sqlserver=true values=[X]",
        "pk  [pk1] generated=true oracle=true sqlserver=true",
        "unique  [kind, parent_pk1] generated=true oracle=true sqlserver=true",
        "fk demo_child_fk1 [parent_pk1] generated=false oracle=true sqlserver=true -> demo_parent [pk1] CASCADE",
        "fk  [kind] generated=true oracle=true sqlserver=true -> demo_parent [] NONE",
        "index demo_child_parent_pk1_ix [parent_pk1] unique=false case-insensitive=false"),
        describe(parse().getTableDefinitions().get(1)));
  }

  /**
   * Custom SQL: "/" lines end a statement, "--" lines are dropped, empty statements skipped and
   * trailing text kept; a .sql.template has its @@key@@ tokens filled from the properties.
   */
  @Test
  public void readSqlFromFileSplitsStatementsAndFillsTemplates() throws Exception
  {
    // Traced: both comment lines go, the indented one too; " / " ends a statement despite its
    // spaces, leaving an empty statement that is skipped; the two-line DELETE keeps its
    // indentation; and the last SELECT, with no "/" and no final newline, is still returned. Each
    // statement comes back ending in a newline.
    File sql = Files.writeString(_dir.resolve("01_example.sql"), String.join("\n",
        "-- dropped", "UPDATE demo_parent SET title = NULL", "/", "  -- only a comment", " / ",
        "DELETE FROM demo_child", "  WHERE 1 = 0", "/", "SELECT 1 FROM dual")).toFile();
    // A plain .sql file needs no properties, so null is passed.
    assertEquals(List.of("UPDATE demo_parent SET title = NULL\n", "DELETE FROM demo_child\n  WHERE 1 = 0\n",
        "SELECT 1 FROM dual\n"), MiscUtil.readSqlFromFile(sql, null));

    File template = Files.writeString(_dir.resolve("02_example.sql.template"), String.join("\n",
        "UPDATE demo_parent SET title = '@@runtime.current.date@@'", "/",
        "UPDATE t SET a = '@@bbconfig.inst.name@@', b = '@@no.such.key@@'")).toFile();
    Properties props = new Properties();
    props.setProperty("runtime.current.date", "2024-01-01");
    props.setProperty("bbconfig.inst.name", "Example College");
    // A key the properties lack is replaced by its own name, without the @@ marks.
    assertEquals(List.of("UPDATE demo_parent SET title = '2024-01-01'\n",
        "UPDATE t SET a = 'Example College', b = 'no.such.key'\n"), MiscUtil.readSqlFromFile(template, props));
    // Only the plain file may go through the overload without properties; a template passed to it
    // throws.
    assertThrows(RuntimeException.class, () -> MiscUtil.readSqlFromFile(template));
  }

  /** Parses the schema directory as DbSchemaUpdater does. */
  private SchemaDefinition parse() throws Exception
  {
    // Rewritten on each call, so both tests parse the same files; the sequences file gives one
    // sequence per line, its name optionally followed by a cache size.
    Files.writeString(_dir.resolve("schema.xml"), SCHEMA_XML);
    Files.writeString(_dir.resolve("sequences"), "DEMO_PARENT_SEQ 20\ndemo_child_seq\n");
    return new SchemaXmlParser(new DbSchemaLogger()).parse(List.of(_dir.toFile()));
  }

  /**
   * Columns come first in definition order. Check constraints are gathered while walking the
   * columns and appended after all of them, then the primary key, unique constraints, foreign keys
   * and indexes follow in their lists' order. A column without a sequence prints sequence=null.
   */
  private static List<String> describe(TableDefinition table)
  {
    List<String> lines = new ArrayList<String>();
    lines.add(table.getTableName());
    List<String> checks = new ArrayList<String>();
    for (ColumnDefinition c : table.getColumnDefinitions())
    {
      SequenceDefinition seq = c.getSequence();
      lines.add("column " + c.getColumnName() + " " + c.getDataType() + " nullable=" + c.isNullable() + " default="
          + c.getDefaultValue() + " identity=" + c.isIdentity() + " sequence="
          + (null == seq ? null : seq.getSequenceName() + "/" + seq.getSequenceCache()));
      CheckValueConstraint check = c.getCheckValueConstraint();
      if (null != check)
      {
        checks.add(describe("check", check) + " values=" + check.getAcceptedValues());
      }
    }
    lines.addAll(checks);
    lines.add(describe("pk", table.getPrimaryKeyConstraint()));
    for (Constraint uq : table.getUniqueConstraints())
    {
      lines.add(describe("unique", uq));
    }
    for (ForeignKeyConstraint fk : table.getForeignKeyConstraints())
    {
      lines.add(describe("fk", fk) + " -> " + fk.getReferencedTableName() + " " + fk.getReferencedColumnNames()
          + " " + fk.getOnDelete());
    }
    for (IndexDefinition ix : table.getIndexDefinitions())
    {
      lines.add("index " + ix.getIndexName() + " " + ix.getColumnNames() + " unique=" + ix.isUnique()
          + " case-insensitive=" + ix.isCaseInsensitive());
    }
    return lines;
  }

  /**
   * One format for every constraint kind: name, columns, whether the name was generated, and
   * availability on each of the two database types. An empty name leaves two spaces after the
   * kind.
   */
  private static String describe(String kind, Constraint c)
  {
    return kind + " " + c.getConstraintName() + " " + c.getColumnNames() + " generated=" + c.isNameGenerated()
        + " oracle=" + c.isAvailable(DatabaseType.ORACLE) + " sqlserver=" + c.isAvailable(DatabaseType.SQLSERVER);
  }
}
