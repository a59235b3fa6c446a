/*
 * Writes database object definitions from an SQL Server schema and an Oracle schema into files
 * under one root directory. export runs exportInfo for functions, procedures, triggers and views
 * on each database, which gives one .sql file per object in a directory for each type and
 * database. It then writes the Oracle sequence names to one text file, and writes a schema.xml
 * describing every Oracle table. The schema.xml takes structure and constraints from the Oracle
 * side but takes each column's data type from the same-named SQL Server column, so both schemas
 * must hold the same tables and columns.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.db.schema.impl.MSSqlSchema;
import blackboard.db.schema.impl.OracleSchema;
import blackboard.installer.Strings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.List;

public class DbSchemaExporter
{
  /**
   * Source of the SQL Server scripts and of the column data types written to schema.xml.
   */
  MSSqlSchema _mssqlSchema;
  /**
   * Source of the Oracle scripts, the sequence names, and the table list and structure for
   * schema.xml.
   */
  OracleSchema _oracleSchema;
  
  public DbSchemaExporter(MSSqlSchema mssqlSchema, OracleSchema oracleSchema)
  {
    _mssqlSchema = mssqlSchema;
    _oracleSchema = oracleSchema;
  }
  
  /**
   * Each entity type is exported for SQL Server first and then for Oracle; the sequence file and
   * schema.xml come from Oracle alone.
   */
  public void export(File rootExportDir) throws SQLException, IOException
  {
    exportInfo(rootExportDir, true, "FUNCTION");
    exportInfo(rootExportDir, false, "FUNCTION");
    exportInfo(rootExportDir, true, "PROCEDURE");
    exportInfo(rootExportDir, false, "PROCEDURE");
    exportInfo(rootExportDir, true, "TRIGGER");
    exportInfo(rootExportDir, false, "TRIGGER");
    exportInfo(rootExportDir, true, "VIEW");
    exportInfo(rootExportDir, false, "VIEW");
    exportSequenceInfo(rootExportDir, "sequences.db-oracle", _oracleSchema.getEntityNamesByType("SEQUENCE"));
    exportTableInfo(rootExportDir, "schema.xml");
  }
  
  /**
   * Builds the directory name from the type and the database, then writes each object's creation
   * script to its own file, overwriting any earlier one; an unknown type throws before the
   * database is queried.
   */
  public void exportInfo(File rootExportDir, boolean isMssql, String entityType) throws SQLException, IOException
  {
    DbSchema dbSchema = null;
    String dirName = "";
    if ("PROCEDURE".equals(entityType))
    {
      dirName = "stored_procedure";
    }
    else if ("FUNCTION".equals(entityType) || "TRIGGER".equals(entityType) || "VIEW".equals(entityType))
    {
      dirName = entityType.toLowerCase();
    }
    else
    {
      throw new RuntimeException("Can't get export info for entities of type: " + entityType);
    }
    // For example, PROCEDURE on SQL Server gives stored_procedures.db-mssql, and VIEW on Oracle
    // gives views.db-oracle.
    dirName = dirName + "s.db-";
    if (isMssql)
    {
      dbSchema = _mssqlSchema;
      dirName = dirName + "mssql";
    }
    else
    {
      dbSchema = _oracleSchema;
      dirName = dirName + "oracle";
    }
    
    List<String> objectNames = dbSchema.getEntityNamesByType(entityType);
    
    File spDir = new File(rootExportDir, dirName);
    // Creates the directory only when it is missing, and throws if it cannot be created.
    if (!spDir.exists() && !spDir.mkdirs())
    {
      throw new IOException(
          Strings.formatString("installer.unable.to.create.directory", spDir
              .toString()));
    }

    for (String name : objectNames)
    {
      File expFile = new File(spDir, name + ".sql");
      System.out.println("exporting script " + name + ".sql to " + spDir.getPath());
      // Returns false when the file already exists; the writer below opens it in overwrite mode
      // either way.
      expFile.createNewFile();
      // try-with-resources closes the file even if fetching or writing the script throws.
      try (Writer fw = new BufferedWriter(new FileWriter(expFile, false)))
      {
        fw.write(dbSchema.getCreationScriptByName(entityType, name));
        fw.flush();
      }
    }
  }
  
  /**
   * Writes one name per line to fileName in rootExportDir, replacing the file's contents; an empty
   * list leaves an empty file.
   */
  public void exportSequenceInfo(File rootExportDir, String fileName, List<String> objectNames) throws IOException
  {
    if (!rootExportDir.exists() && !rootExportDir.mkdirs())
    {      
      throw new IOException(
          Strings.formatString("installer.unable.to.create.directory", rootExportDir
              .toString()));
    }
    
    File expFile = new File(rootExportDir, fileName);
    expFile.createNewFile();
    PrintWriter fw = new PrintWriter(new BufferedWriter(new FileWriter(expFile, false)));

    for (String name : objectNames)
    {
      fw.println(name);
    }
    // PrintWriter does not throw on write failure, so checkError after closing is the only way a
    // failed write is detected here.
    fw.flush();
    fw.close();
    if (fw.checkError())
    {
      throw new IOException(Strings.formatString("installer.unable.to.write.file", expFile.toString()));
    }
  }
  
  
  public void exportTableInfo(File rootExportDir, String fileName) throws SQLException, IOException
  {
    // Tables are listed from Oracle, and each is also looked up in the SQL Server schema for its
    // column data types.
    List<String> tableNames = _oracleSchema.getEntityNamesByType("TABLE");
    
    if (!rootExportDir.exists() && !rootExportDir.mkdirs())
    {      
      throw new IOException(
          Strings.formatString("installer.unable.to.create.directory", rootExportDir
              .toString()));
    }

    File expFile = new File(rootExportDir, fileName);
    expFile.createNewFile();
    PrintWriter fw = new PrintWriter(new BufferedWriter(new FileWriter(expFile, false)));

    fw.println("<schema>");
    
    for (String tableName : tableNames)
    {
      System.out.println("exporting table " + tableName);
      fw.println("<table name=\"" + tableName + "\">");
      
      TableDefinition tableDef = _oracleSchema.getTableDefinitionByName(tableName);
      List<ColumnDefinition> colDefs = tableDef.getColumnDefinitions();
      TableDefinition mssqlTableDef = _mssqlSchema.getTableDefinitionByName(tableName);
      
      for (int i = 0; i < colDefs.size(); i++)
      {
        ColumnDefinition cd = colDefs.get(i);
        // The column element carries the name, the SQL Server data type, an escaped default when
        // present, nullable, and identity only when it is true.
        fw.print("  <column name=\"" + cd.getColumnName() + "\"");
        fw.print(" data-type=\"" + mssqlTableDef.getColumnDefinition(cd.getColumnName()).getImplDataType() + "\"");
        if (cd.getDefaultValue() != null)
        {
          fw.print(" default=\"" + xmlAttribute(cd.getDefaultValue()) + "\" ");
        }
        fw.print(" nullable=\"" + cd.isNullable() + "\" ");
        if (cd.isIdentity())
        {
          fw.print(" identity=\"true\" ");
        }
        
        CheckValueConstraint cvConst = cd.getCheckValueConstraint();
        // Without a check constraint the column element closes itself; otherwise it stays open
        // around a value-constraint holding one accepted-value per allowed value.
        if (cvConst == null)
        {
          fw.println("/>");
        }
        else
        {
          fw.println(">");
          fw.print("    <value-constraint ");
          // Generated constraint names are left out here and for the keys and unique constraints
          // below, so only explicitly named constraints get a name attribute.
          if (!cvConst.isNameGenerated())
          { 
            fw.print("name=\"" + cvConst.getConstraintName() + "\" ");
          }
          fw.println(">");
          
          for (int j = 0; j <  cvConst.getAcceptedValues().size(); j++)
          {
            fw.println("      <accepted-value value=\"" + xmlAttribute(cvConst.getAcceptedValues().get(j)) + "\"/>");
          }
          fw.println("    </value-constraint>");
          fw.println("  </column>");
        }
      }
      
      // The primary key, foreign keys, unique constraints and indexes follow the columns, and each
      // lists its columns in order as columnref elements.
      PrimaryKeyConstraint pkConst = tableDef.getPrimaryKeyConstraint();
      if (pkConst != null)
      {
        fw.print("  <primary-key ");
        if (!pkConst.isNameGenerated())
        { 
          fw.print("name=\"" + pkConst.getConstraintName() + "\" ");
        }
        fw.println(">");
        List<String> colNames = pkConst.getColumnNames();
        for (int j = 0; j < colNames.size(); j++)
        {
          fw.println("    <columnref name=\"" + colNames.get(j) + "\" />");
        }
        fw.println("  </primary-key>");
      }

      List<ForeignKeyConstraint> fkConsts = tableDef.getForeignKeyConstraints();
      for (int i = 0; i < fkConsts.size(); i++)
      {
        ForeignKeyConstraint fkConst = fkConsts.get(i);
        fw.print("  <foreign-key ");
        if(!fkConst.isNameGenerated())
        {
          fw.print("name=\"" + fkConst.getConstraintName() + "\"");
        }
        fw.print(" reference-table=\"" + fkConst.getReferencedTableName() + "\"");
        fw.println(">");
        List<String> colNames = fkConst.getColumnNames();

        for (int j = 0; j < colNames.size(); j++)
        {
          fw.println("    <columnref name=\"" + colNames.get(j) + "\" />");
        }
        fw.println("  </foreign-key>");
      }

      List<UniqueConstraint> uqConsts = tableDef.getUniqueConstraints();
      for (int i = 0; i < uqConsts.size(); i++)
      {
        UniqueConstraint uqConst = uqConsts.get(i);

        fw.print("  <unique-constraint ");
        if (!uqConst.isNameGenerated())
        { 
          fw.print("name=\"" + uqConst.getConstraintName() + "\" ");
        }
        fw.println(">");

        List<String> colNames = uqConst.getColumnNames();

        for (int j = 0; j < colNames.size(); j++)
        {
          fw.println("    <columnref name=\"" + colNames.get(j) + "\" />");
        }
        
        fw.println("  </unique-constraint>");
      }

      List<IndexDefinition> indexes = tableDef.getIndexDefinitions();
      for (int i = 0; i < indexes.size(); i++)
      {
        IndexDefinition index = indexes.get(i);
        fw.print("  <index name=\"" + index.getIndexName() + "\"");
        // Unlike the constraints, an index always carries its name and an explicit unique flag.
        fw.println(" unique=\"" + (index.isUnique() ? "true" : "false") + "\" >");

        List<String> colNames = index.getColumnNames();
        for (int j = 0; j < colNames.size(); j++)
        {
          fw.println("    <columnref name=\"" + colNames.get(j) + "\" />");
        }
        
        fw.println("  </index>");
      }

      fw.println("</table>");
    }
    fw.println("</schema>");
    fw.flush();
    fw.close();
    // As in exportSequenceInfo, write errors surface only through checkError.
    if (fw.checkError())
    {
      throw new IOException(Strings.formatString("installer.unable.to.write.file", expFile.toString()));
    }
  }

  /**
   * Escapes a value for a double-quoted XML attribute.
   */
  private static String xmlAttribute(String value)
  {
    // Ampersands are replaced first so the entities added by the later replacements are not
    // escaped a second time; for example a<"b" becomes a&lt;&quot;b&quot;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
