/*
 * Brings a live database schema in line with schema definitions read from one or more directories,
 * then loads their data templates. update() runs fixed phases: a sibling "common" directory is
 * updated first, pre-update scripts run, the XML is parsed, and column type conversions are queued
 * per table in _conversionsByTable. Worker threads drain that queue through nextTablesConversions,
 * after which tables, indexes, primary keys and unique constraints are brought up to date, then
 * foreign keys, Oracle sequences and stored objects. The conversion map, its iterator and the
 * volatile _conversionException are shared between the main thread and the ConversionProcessor
 * workers, so all scheduling must finish before any worker starts.
 */
package blackboard.installer.db.schema;

import blackboard.base.InitializationException;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.db.schema.impl.MSSqlSchema;
import blackboard.db.schema.impl.OracleSchema;
import blackboard.installer.db.datatemplate.DataTemplateUpdater;
import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Updates a database schema as defined by an XML schema document.
 * Creates new tables, and alters existing tables as needed.
 * The logic of the update works like this:
 * 1. parse the desired schema, represented as a SchemaDefinition
 * 2. for each existing table in the desired schema: internationalize its columns.
 * 3. for each table: create or alter, then add indexes, keys, and constraints.
 */
public class DbSchemaUpdater
  extends DbSchemaLogger
{
  /**
   * Only the first directory is consulted for log labels and for the "common" name checks in
   * update(); every directory is scanned for scripts, entities and schema XML.
   */
  protected List<File>       _schemaDirs;
  protected DbSchema         _dbSchema;
  protected Properties       _bbConfigProps;
  protected String           _bbuid;
  /**
   * Lowercased implementation type names for the current database, set once by the constructor;
   * doInternationalizationConversion compares lowercased column types against them by prefix.
   */
  protected String IMAGE;
  protected String VARCHAR;
  protected String NVARCHAR;
  protected String TEXT;
  protected String NTEXT;
  protected String NUMBER;
  protected String FLOAT;
  protected String INTEGER;
  
  //multi-threading support members:
  protected TreeMap<String, List<ConversionProcedureInvocation>> _conversionsByTable 
    = new TreeMap<String, List<ConversionProcedureInvocation>>(new TableNameComparator());
  /**
   * Created lazily on the first nextTablesConversions call and never reset, so the map must not
   * change once workers have started taking entries.
   */
  protected Iterator<List<ConversionProcedureInvocation>> _conversionsByTableItr = null;
  /**
   * Written by any worker whose conversion fails; volatile so the other workers stop taking new
   * tables and the main thread sees it after join().
   */
  protected volatile SQLException _conversionException = null;
  
  /**
   * Each getImplDataType result is lowercased here, so the prefix tests on column types are
   * case-insensitive on both sides.
   */
  public DbSchemaUpdater(List<File> schemaDirs, 
                         DbSchema dbSchema, 
                         Properties bbConfigProps,
                         String bbuid)
  {
    _schemaDirs     = schemaDirs;
    _dbSchema       = dbSchema;
    _bbConfigProps  = bbConfigProps;
    _bbuid          = bbuid;
    
    IMAGE       = dbSchema.getImplDataType("image").toLowerCase();
    VARCHAR     = dbSchema.getImplDataType("varchar").toLowerCase();
    NVARCHAR    = dbSchema.getImplDataType("nvarchar").toLowerCase();
    TEXT        = dbSchema.getImplDataType("text").toLowerCase();
    NTEXT       = dbSchema.getImplDataType("ntext").toLowerCase();
    NUMBER      = dbSchema.getImplDataType("number").toLowerCase();
    FLOAT       = dbSchema.getImplDataType("float").toLowerCase();
    INTEGER     = dbSchema.getImplDataType("int").toLowerCase();    
  }
  
  /**
   * Wraps a single directory in a new list; update() uses this form to run the sibling "common"
   * directory as its own updater.
   */
  public DbSchemaUpdater(File schemaDir, 
                         DbSchema dbSchema, 
                         Properties bbConfigProps,
                         String bbuid)
  {
    this(new ArrayList<File>(), dbSchema, bbConfigProps, bbuid);
    _schemaDirs.add(schemaDir);
  }
  
  /**
   * Updates a database schema.
   * Creates new tables, and alters existing tables as needed.
   * 
   * @throws SQLException
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   * @throws InitializationException
   */
  public void update()
      throws SQLException, ParserConfigurationException, SAXException, IOException, InitializationException
  {
    // The timing label uses the first schema directory's name, so the list passed to the
    // constructor must hold at least one directory.
    TimingLogger tl = startTimingLogger("overall update of schema in " + _dbSchema.getSchemaName() + "-" + _schemaDirs.get(0).getName());
    // update the common data model first
    for (File schemaDir : _schemaDirs)
    {
      // A "common" directory is never updated as a dependency of itself, which keeps this
      // recursion one level deep; for each other directory with a "common" sibling, that sibling
      // is updated with the same schema, configuration and logger before anything else here.
      if (!schemaDir.getName().equals("common"))
      {
        File commonSchemaDir = new File(schemaDir.getParentFile(), "common");
        if (commonSchemaDir.exists())
        {
          DbSchemaUpdater commonSchemaUpdater = new DbSchemaUpdater(commonSchemaDir, _dbSchema, _bbConfigProps, _bbuid);
          commonSchemaUpdater.setLogger(_logger);
          commonSchemaUpdater.update();
        }
      }
    }
    
    // Runs before parsing, so these scripts see the database exactly as it was before this update.
    executeCustomSql("pre_update_sql");
    
    
    // parse the schema XML
    SchemaXmlParser schemaXmlParser = new SchemaXmlParser(this);
    // The parser receives this updater, then merges the definitions from every directory in
    // _schemaDirs into one SchemaDefinition.
    SchemaDefinition schemaDef = schemaXmlParser.parse(_schemaDirs);

    
    // update the tables
    List<TableDefinition> tableDefs = schemaDef.getTableDefinitions();

    // This pass only queues conversions for tables and columns that already exist and drops
    // indexes and constraints that restrict them; nothing is converted until the worker threads
    // below run.
    for (int i=0; i<tableDefs.size(); i++)
    {
      TableDefinition desiredTableDef = tableDefs.get(i);

      //internationalize the columns on the table as needed:
      internationalizeTable(_dbSchema, desiredTableDef);      
    }
    
    ///Execute all required conversion statements(very long running):

    //Thread count comes from the conversion_thread_count environment variable (default 2, kept within 1..8).
    int threadCount = 2;
    // When the variable is unset, parseInt receives null and throws NumberFormatException, so the
    // default of 2 is kept; a value such as "12" becomes 8 and "0" becomes 1.
    String strThreadCount = System.getenv("conversion_thread_count");
    try
    {
      threadCount = Integer.parseInt(strThreadCount);
    }
    catch(NumberFormatException nfe){}
    
    if(threadCount < 1)
      threadCount = 1;
    if(threadCount > 8)
      threadCount = 8;
    
    logDebug("Conversion Processing Threads: " + threadCount);  
    
    // Each worker pulls whole tables from the shared queue; worker 0 reuses the schema's own
    // connection and the others open their own.
    List<Thread> processingThreads = new ArrayList<Thread>();
    try
    {      
      for(int i =0; i<threadCount ; i++)
      {
        Thread t = new Thread(new ConversionProcessor(this, i));
        t.start();
        processingThreads.add(t);
      }
      // Waiting for every worker ensures no conversion is still running when tables are altered in
      // the next phase.
      for(Thread t : processingThreads)
        t.join();
    }
    catch (InterruptedException e)
    {      
      // An interrupt while waiting is rethrown unchecked, so the rest of the update is abandoned.
      throw new RuntimeException(e);
    }
    
    // If any conversion failed, the whole update stops here before tables are changed; when
    // several workers fail, the exception stored last is the one thrown.
    if(_conversionException != null)
    {
    	throw _conversionException;
    }
            
    //Now do all the Tables and Columns
    for (int i=0; i<tableDefs.size(); i++)
    {
      // Columns are added or altered before indexes and keys so that those can refer to newly
      // added columns.
      TableDefinition desiredTableDef = tableDefs.get(i);
            
      //add tables & columns:
      updateTableAndColumns(_dbSchema, desiredTableDef);
      
      //set up indexes:      
      updateIndexes(_dbSchema, desiredTableDef);
     
      //set up primary keys:     
      updatePrimaryKey(_dbSchema, desiredTableDef);      
      
      //set up unique constraints:     
      updateUniqueConstraints(_dbSchema, desiredTableDef);
    }
    
    //FKs must be created after all tables are updated
    for (int i = 0; i < tableDefs.size(); i++)
    {
      // Runs only after every table in the definition has its columns, indexes and keys, so a
      // foreign key can reference any table in this schema.
      TableDefinition desiredTableDef = tableDefs.get(i);

      // set up foreign keys:
      updateForeignKeys(_dbSchema, desiredTableDef);
    }
    
    // create any sequences which haven't been defined yet
    if (_dbSchema.isOracle())
    {
      // Sequences are created only on Oracle; on other databases this definition list is ignored.
      List<SequenceDefinition> seqDefs = schemaDef.getSequenceDefinitions();
      for (SequenceDefinition def : seqDefs)
      {
        // A non-null result is the statement to run; null means nothing is executed for that
        // sequence.
        String sql = OracleSchema.getCreateSequenceSql(def);
        if (null != sql)
        {
          // currently unknown sequence
          logDebug("creating sequence " + def.getSequenceName());
          _dbSchema.executeSQL(sql);
        }
      }
    }
    
    //Create the drop unused columns job if one does not exist    
    if(_dbSchema.isOracle() && !_schemaDirs.get(0).getName().equals("common"))
    {
      // The PL/SQL block submits the cnv_drop_unused_columns job only when no such job is
      // registered yet and the procedure exists; it first runs at one hour past midnight of the
      // current day and then every day.
      StringBuffer sb = new StringBuffer();
      sb.append("DECLARE ");
        sb.append("   v_job number; ");
        sb.append("   v_job_count integer; ");
        sb.append("   v_proc_count integer; ");
      sb.append("BEGIN ");
        sb.append("   select count(*) into v_job_count from user_jobs where what = 'cnv_drop_unused_columns;'; ");
        sb.append("   select count(*) into v_proc_count from user_procedures where object_name='CNV_DROP_UNUSED_COLUMNS'; ");        
        sb.append("   if (v_job_count = 0 and v_proc_count=1) then ");
        sb.append("      DBMS_JOB.SUBMIT(v_job,'cnv_drop_unused_columns;',trunc(sysdate) + 1/24,'SYSDATE + 1'); ");
        sb.append("   end if; ");
      sb.append("END; ");
      // Skipped for the "common" directory, so the job check runs only for the main schema update.
      _dbSchema.executeUpdate(sb.toString(), new ArrayList<>());
    }
    
    // Create or replace the stored database objects
    updateEntities("PACKAGE");
    // Package bodies are created after the package specifications of the previous line; functions,
    // procedures, views and triggers follow so they can use those packages.
    updateEntities("PACKAGE BODY");
    updateEntities("FUNCTION");
    updateEntities("PROCEDURE");
    updateEntities("VIEW");
    updateEntities("TRIGGER");
    
    // Runs after tables, keys and stored objects exist but before any data template is applied.
    executeCustomSql("post_schema_update_sql");
    
    // insert the data
    DataTemplateUpdater dataTemplateUpdater = new DataTemplateUpdater(_schemaDirs, _dbSchema, _bbConfigProps, this);
    // Data is inserted only after the whole structure, including triggers, is in place;
    // post_update_sql scripts then run last.
    dataTemplateUpdater.update();
    
    executeCustomSql("post_update_sql");
    tl.stop();
  }

  /** 
   * removes all data defined by the schema's data folder.
   * @throws IOException
   */
  public void remove()
    throws IOException
  {
    // Deletes the data defined by the data templates of these directories; tables and other
    // structure are left in place.
    DataTemplateUpdater dataTemplateUpdater = new DataTemplateUpdater(_schemaDirs, _dbSchema, _bbConfigProps, this);
    dataTemplateUpdater.removeAllData();    
  }
  
  /**
   * Creates or replaces stored objects of one type from the matching subdirectory of each schema
   * directory; an entity type with no mapped directory name does nothing. Files named in
   * creation-order.txt run first, across all directories, and every other file in those
   * directories runs afterwards.
   */
  public void updateEntities(String entityType)
    throws IOException, SQLException
  {
    // Maps the entity type names used by update() to their subdirectory names.
    Map<String, String> dirMapping = new HashMap<String, String>();
    
    // map the entity type into the directory name
    dirMapping.put("FUNCTION", "functions");
    dirMapping.put("PACKAGE", "packages");
    dirMapping.put("PACKAGE BODY", "package_bodies");
    dirMapping.put("PROCEDURE", "stored_procedures");
    dirMapping.put("TRIGGER", "triggers");
    dirMapping.put("VIEW", "views");
    
    String dirName = dirMapping.get(entityType);
    if ( dirName != null )
    {
      List<File> preCreateList = new ArrayList<File>();
      List<File> entityFiles = new ArrayList<File>();
      
      for (File schemaDir : _schemaDirs)
      {
        File entitiesDir = new File(schemaDir, dirName);
        if (entitiesDir.exists())
        {
          // files listed in creation-order.txt are created first, in the listed order
          File creationOrderFile = new File(entitiesDir, "creation-order.txt");
          // Each line names a file in the same directory; names that do not exist there are
          // ignored, and duplicated lines add the file twice.
          if (creationOrderFile.exists())
          {
            // The finally block below closes the reader even when a read fails.
            BufferedReader buffReader = new BufferedReader(new FileReader(creationOrderFile));
            try
            {
              String sTmp = "";
              while (sTmp != null)
              {
                sTmp = buffReader.readLine();
                if (sTmp != null)
                {
                  File tempFile = new File(entitiesDir, sTmp.trim());
                  if (tempFile.exists())
                  {
                    preCreateList.add(tempFile);
                  }
                }
              }
            }
            finally
            {
              if(buffReader != null)
                buffReader.close();
            }
          }
          
          // Every file in the directory is collected, including creation-order.txt itself;
          // executeEntitySql skips it because it is not a .sql file.
          entityFiles.addAll(Arrays.asList(entitiesDir.listFiles()));
        }
      }
      // Records files already executed in order, so the second loop does not run them again.
      Set<File> preCreatedFileSet = new HashSet<File>();
      for (File entityFile : preCreateList)
      {
        // Files that processODSFile rejects are neither run nor recorded, and they are rejected
        // again in the second loop for the same reason.
        if(processODSFile(entityFile.getName()))
        {
          executeEntitySql(entityType, entityFile);
          preCreatedFileSet.add(entityFile);
        }
      }

      
        // These run after all ordered files, in the order File.listFiles returns them, which is
        // not guaranteed to be sorted.
        for (File entityFile : entityFiles)
        {
          if (!preCreatedFileSet.contains(entityFile))
          {
            if(processODSFile(entityFile.getName()))
              executeEntitySql(entityType, entityFile);
          }
        }
    }
  }
      
  /**
   * Only files ending in .sql or .sql.template are executed; the object name is the lowercased
   * file name without that extension. Template files get their runtime macros substituted first,
   * and on SQL Server the object is dropped before the body runs.
   */
  protected void executeEntitySql(String entityType, File entityFile)
    throws IOException, SQLException
  {
    // Lowercasing here makes the extension test case-insensitive and means the derived object name
    // is always lowercase.
    String fileName = entityFile.getName().toLowerCase();
    
    // Only proess *.sql and *.sql.template files.
    if (fileName.endsWith(".sql") || fileName.endsWith(".sql.template"))
    {
      String entityName = null;
      String entityBody = MiscUtil.readStringFromFile(entityFile);
      
      // Example: "get_user.sql" has length 12, and removing 4 characters leaves "get_user".
      if(fileName.endsWith(".sql"))
        entityName = fileName.substring(0, fileName.length() - 4);
      else if(fileName.endsWith(".sql.template"))
      {
        // Example: "course_view.sql.template" has length 24, and removing 13 characters leaves
        // "course_view".
        entityName = fileName.substring(0, fileName.length() - 13);
        
        if(_bbuid != null)//substitute the @@runtime.bbuid@@ macro
        {
          // When no bbuid was supplied, the macro is left in the text as written.
          entityBody = entityBody.replaceAll("@@runtime.bbuid@@", _bbuid);
        }
        
        //Substitute the @@runtime.db.name@@ macro
        entityBody = entityBody.replaceAll("@@runtime.db.name@@", _dbSchema.getSchemaName());        
      }
      
      // On SQL Server, drop it before creating it
      if (_dbSchema.isSqlServer())
      {
        ((MSSqlSchema) _dbSchema).dropEntity(entityName, entityType);
      }
      // The whole file content is executed as one statement through executeSQL.
      logDebug("creating/replacing " + entityType + " " + entityName);
      _dbSchema.executeSQL(entityBody);
    }
  }

  /**
   * Updates a single table for new or changed columns.
   * 
   * @param dbSchema
   * @param desiredTableDef 
   * @throws SQLException
   */
  public void updateTableAndColumns(DbSchema dbSchema, TableDefinition desiredTableDef)
      throws SQLException
  {
    // A missing table is detected by a returned definition with no columns; a null definition is
    // not expected here.
    TableDefinition currentTableDef = dbSchema.getTableDefinitionByName(desiredTableDef.getTableName());
    List<ColumnDefinition> currentColumns = currentTableDef.getColumnDefinitions();
    // A new table is created in one step from the desired definition, so none of the per-column
    // comparison below runs for it.
    if (currentColumns.size() == 0)
    {
      // table_name is missing, so create the table
      logDebug("creating table " + desiredTableDef.getTableName());
      dbSchema.createTable(desiredTableDef);
    }
    else if (currentColumns.size() > 0)
    {
      // check the column list to see if there are any new or changed columns
      List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();
      logDebug("updating table " + desiredTableDef.getTableName() + ", " + desiredColumns.size() + " column(s)");
      // Only columns in the desired definition are examined; columns that exist only in the
      // database are left untouched.
      for (int j=0; j<desiredColumns.size(); j++)
      {
        ColumnDefinition desiredColumn = desiredColumns.get(j);
        
        // The current definition may still reflect column types from before the
        // internationalization conversions when its cached entry was not cleared.
        ColumnDefinition currentColumn = currentTableDef.getColumnDefinition(desiredColumn.getColumnName());
        if (currentColumn == null)
        {
          // column_name is missing, so add it
          StringBuffer logMessage = new StringBuffer();
          logMessage.append("altering table ");
          logMessage.append(desiredTableDef.getTableName());
          logMessage.append(" adding column ");
          logMessage.append(desiredColumn.getColumnName());
          logMessage.append(" as ");
          logMessage.append(dbSchema.getImplDataType(desiredColumn.getDataType()));
          logMessage.append(desiredColumn.isNullable() ? " NULL " : " NOT NULL ");
          logMessage.append(" DEFAULT ");
          logMessage.append(desiredColumn.getDefaultValue());
          logDebug(logMessage.toString());

          // The new column is added with the desired type, nullability and default; its check
          // constraint and sequence are not compared on this path.
          dbSchema.addColumn(desiredColumn);
        }
        else
        {
          // check the column definition to see if it has changed at all
          boolean defaultChanged = false;
          // Example: desired default '0' against current null counts as a change, and desired '0'
          // against current '0' does not.
          if (desiredColumn.getDefaultValue() != null)
          {
          	defaultChanged = !desiredColumn.getDefaultValue().equals(currentColumn.getDefaultValue());
          }
          else
          {
          	// A desired null default counts as a change only when a default exists now, except for
          	// rowversion columns, whose existing default never triggers an alter.
          	defaultChanged = (currentColumn.getDefaultValue() != null) && !"rowversion".equalsIgnoreCase(desiredColumn.getDataType());
          }
          // An alter runs when the implementation type string, the nullability or the default
          // differs; a type difference alone is enough.
          if (!dbSchema.getImplDataType(desiredColumn.getDataType()).equals(currentColumn.getImplDataType())       
               || (desiredColumn.isNullable() != currentColumn.isNullable())
               || defaultChanged)
          {
            // one of the column definition fields has changed, so alter the column
            alterColumnDefinition(desiredTableDef.getTableName(), dbSchema, currentColumn, desiredColumn);
          }
          
          
          //compare check value constraints:  
          boolean dropCkConst = false;
          boolean addCkConst  = false; 
          
          // Exactly one of the four null/non-null combinations sets the flags; when both sides are
          // null nothing changes.
          if(desiredColumn.getCheckValueConstraint() == null && currentColumn.getCheckValueConstraint() != null)
          {
            dropCkConst = true;          
          }
          else if(desiredColumn.getCheckValueConstraint() != null && currentColumn.getCheckValueConstraint() == null)
          {          
            addCkConst = true;
          }
          else if(desiredColumn.getCheckValueConstraint() != null && currentColumn.getCheckValueConstraint() != null)
          {
              //compare the constraint conditions (accepted values):
            boolean constsDiffer = false;
            // Accepted values are compared as sets: equal sizes plus every desired value found in
            // the current list. Example: desired {A,B} against current {A,C} has equal sizes but B
            // is missing, so the constraint is dropped and re-added.
            if(desiredColumn.getCheckValueConstraint().getAcceptedValues().size() != currentColumn.getCheckValueConstraint().getAcceptedValues().size())
            {              
              constsDiffer = true;
            }
            else
            {  
              for(String acceptedValue : desiredColumn.getCheckValueConstraint().getAcceptedValues())
              {
                if(!currentColumn.getCheckValueConstraint().getAcceptedValues().contains(acceptedValue))                  
                {                  
                  constsDiffer = true;            
                }              
              }
              
            }
            
            // A changed constraint is replaced by a drop followed by an add; neither step runs
            // when the value sets match.
            dropCkConst = constsDiffer;
            addCkConst = constsDiffer;
              
          }
          
          //do what we decided to do:
          if(dropCkConst)
          {          
            // Dropping happens before adding so that a replacement constraint can be added once
            // the old one is gone.
            dbSchema.dropConstraint(currentColumn.getCheckValueConstraint());
          }   
          
          if(addCkConst)
          {        
            dbSchema.addConstraint(desiredColumn.getCheckValueConstraint());
          }
          
          // Sequences are never created or dropped here; only the cache setting of a sequence with
          // the same name is changed.
          SequenceDefinition desiredSequence = desiredColumn.getSequence();
          if(null != desiredSequence)
          {
            SequenceDefinition currentSequence = currentColumn.getSequence();            
            // currently we only support updating the cache value:
            if(null != currentSequence && StringUtil.isEqual(currentSequence.getSequenceName(), desiredSequence.getSequenceName()) &&
               !StringUtil.isEqual(currentSequence.getSequenceCache(), desiredSequence.getSequenceCache()) )
            {
              // Example: current and desired sequences named the same with caches "20" and "100"
              // lead to an alter; differing names lead to nothing.
              dbSchema.alterSequenceDefinition(desiredSequence);
            }
          }         
        }
      }
    }
  }
  
  
  /**
   * Performs the actual altering of a column, accompanied by logging information.
   * On ORA-01440 the column is converted with the cnv_between_numeric procedure instead.
   * 
   * @param tableName
   * @param dbSchema
   * @param currentColumn
   * @param desiredColumn
   * @throws SQLException 
   */
  protected void alterColumnDefinition(String                 tableName,
                                       DbSchema               dbSchema,
                                       ColumnDefinition       currentColumn, 
                                       ColumnDefinition       desiredColumn)
    throws SQLException
  {
    // one of the column definition fields has changed, so alter the column
    StringBuffer logMessage = new StringBuffer();
    // The message records both the current and the desired type, nullability and default; it
    // becomes the timing label and the conversion log text.
    logMessage.append("altering table ");
    logMessage.append(tableName);
    logMessage.append(" altering column ");
    logMessage.append(desiredColumn.getColumnName());
    logMessage.append(" from ");
    logMessage.append(currentColumn.getImplDataType());
    logMessage.append(currentColumn.isNullable() ? " NULL " : " NOT NULL ");
    logMessage.append(" DEFAULT ");
    logMessage.append(currentColumn.getDefaultValue());
    logMessage.append(" to ");
    logMessage.append(dbSchema.getImplDataType(desiredColumn.getDataType()));
    logMessage.append(desiredColumn.isNullable() ? " NULL " : " NOT NULL ");
    logMessage.append(" DEFAULT ");
    logMessage.append(desiredColumn.getDefaultValue());

    // The timer is stopped at the end only when the alter or its fallback succeeds.
    TimingLogger tl = startTimingLogger(logMessage.toString());
    try
    {
      // The alter is tried first; if it fails, only the error handled below is recovered from.
      dbSchema.alterColumn(desiredColumn, currentColumn);
    }
    catch (SQLException sqle)
    {
      // only ORA-01440 falls back to the conversion procedure
      if (sqle.getMessage().indexOf("ORA-01440") == -1)
      {
      	// Any other failure propagates to update(), stopping the schema update.
      	throw sqle;
      }
      
      // Unlike internationalization conversions, this fallback runs immediately on the main thread
      // rather than being queued for the workers.
      ConversionProcedureInvocation cpi = new ConversionProcedureInvocation();
      cpi.tableName               = desiredColumn.getTableName().toLowerCase();
      cpi.columnName              = desiredColumn.getColumnName().toLowerCase();
      cpi.inParameterNames.add("table_name");
      cpi.inParameterNames.add("column_name");
      cpi.inParameterNames.add("new_data_type");
      cpi.inParameterValues.add(tableName);
      cpi.inParameterValues.add(desiredColumn.getColumnName());
      cpi.inParameterValues.add(dbSchema.getImplDataType(desiredColumn.getDataType()));
      cpi.procedureName = "cnv_between_numeric";
      cpi.logMessage              = logMessage.toString();
      
      
      // The stored procedure receives the table name, column name and target implementation type
      // as positional pairs from the two lists.
      _dbSchema.executeStoredProcedure(cpi.procedureName, cpi.inParameterNames, cpi.inParameterValues, cpi.outParameterNames);
      // The cached definition is cleared so later reads of this table reflect the converted
      // column.
      _dbSchema.clearTableDefinitionByName(tableName);
    }
    // Reached after a successful alter or a completed fallback conversion.
    tl.stop();
  }  
  
  /**
   * schedules internationalization of columns on a single table if necessary.
   * 
   * @param dbSchema
   * @param desiredTableDef 
   * @throws SQLException
   */
  public void internationalizeTable(DbSchema dbSchema, TableDefinition desiredTableDef)
      throws SQLException
  {
    // Tables that do not exist yet are skipped, because a new table is created later with the
    // desired types and needs no conversion.
    TableDefinition currentTableDef = dbSchema.getTableDefinitionByName(desiredTableDef.getTableName());
    List<ColumnDefinition> currentColumns = currentTableDef.getColumnDefinitions();
    // Only columns present in both the desired and current definitions are candidates for
    // conversion.
    if (currentColumns.size() != 0)
    {
      //Check all columns for * {text, varchar, nvarchar} -> {image, nvarchar, ntext} conversion:
      logInfo("checking table " + desiredTableDef.getTableName() + " is internationalized");
      List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();
      for (int j=0; j<desiredColumns.size(); j++)
      {
        ColumnDefinition desiredColumn = desiredColumns.get(j);
        
        ColumnDefinition currentColumn = currentTableDef.getColumnDefinition(desiredColumn.getColumnName());
        if (currentColumn != null)
        {          
          //schedule conversion as necessary:
          doInternationalizationConversion(dbSchema, currentTableDef, currentColumn, desiredColumn);
        }
      }
    }
  }
  
  /**
   * Chooses a conversion procedure from the current and desired implementation types, queues it
   * under the lowercased table name and drops indexes and constraints that restrict the column.
   * Columns whose type pair matches no case are left alone and nothing is dropped.
   */
  private void doInternationalizationConversion(DbSchema dbSchema, TableDefinition currentTableDef, ColumnDefinition currentColumn, ColumnDefinition desiredColumn)
    throws SQLException
  {
    // The desired type is resolved through the schema; the current one is taken from the existing
    // column, so both are database-specific names.
    String desiredImplDataType = dbSchema.getImplDataType(desiredColumn.getDataType());
    String currentImplDataType = currentColumn.getImplDataType();
    
    // there are a number of datatype conversions necessary because of i18n

    ConversionProcedureInvocation cpi = new ConversionProcedureInvocation();
    // The lowercased table name is the queue key; the procedure parameters keep the names as they
    // appear in the desired definition.
    cpi.tableName       = desiredColumn.getTableName().toLowerCase();
    cpi.columnName      = desiredColumn.getColumnName().toLowerCase();
    cpi.inParameterNames.add("table_name");
    cpi.inParameterNames.add("column_name");
    cpi.inParameterValues.add(desiredColumn.getTableName());
    cpi.inParameterValues.add(desiredColumn.getColumnName());

    // Types are matched by prefix, so a type with a length such as "varchar(50)" still matches;
    // the first matching branch wins.
    if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(IMAGE))
    {
      // text -> image
      cpi.procedureName   = "cnv_text_to_image";
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      // text -> ntext
      cpi.procedureName = "cnv_text_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      // text -> nvarchar
      cpi.inParameterNames.add("new_length");
      // Example: a desired type "nvarchar(255)" yields the length "255", passed as the new_length
      // parameter.
      cpi.inParameterValues.add(getLengthFromDataType(desiredColumn.getDataType()));
      cpi.procedureName   = "cnv_text_to_nvarchar";
      
    }
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      // varchar -> ntext
      cpi.procedureName   = "cnv_varchar_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(NVARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      // nvarchar -> ntext
      cpi.procedureName   = "cnv_nvarchar_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      // varchar -> nvarchar
      cpi.inParameterNames.add("new_length");
      cpi.inParameterValues.add(getLengthFromDataType(desiredColumn.getDataType()));
      cpi.procedureName   = "cnv_varchar_to_nvarchar";
    }
    // No procedure chosen means no conversion is needed for this type pair, so nothing is queued
    // or dropped.
    if (cpi.procedureName == null)
    {
      return;
    }
    StringBuffer logMessage = new StringBuffer();
    logMessage.append("converting datatype on table ");
    logMessage.append(currentTableDef.getTableName());
    logMessage.append(" column ");
    logMessage.append(desiredColumn.getColumnName());
    logMessage.append(" from ");
    logMessage.append(currentColumn.getImplDataType());
    logMessage.append(" to ");
    logMessage.append(dbSchema.getImplDataType(desiredColumn.getDataType()));
    
    cpi.logMessage  = logMessage.toString();
    
    // All conversions for one table share a list, so one worker thread handles every column of
    // that table in order.
    List<ConversionProcedureInvocation> conversions = _conversionsByTable.get(cpi.tableName);
    if(conversions == null)
    {
      conversions = new ArrayList<ConversionProcedureInvocation>();
      _conversionsByTable.put(cpi.tableName, conversions);
    }    
    conversions.add(cpi);
    
    // The drop happens now, before any conversion runs; the later index, key and constraint passes
    // create what the desired definition lists and the current table lacks.
    dbSchema.dropRestrictingIndexesAndConstraintsOnColumn(currentTableDef, currentColumn);    
  }
  
  /**
   * Hands each worker one table's full list of conversions; synchronized so that the lazy iterator
   * creation and each hasNext/next pair are seen by only one thread at a time.
   */
  protected synchronized List<ConversionProcedureInvocation> nextTablesConversions()
  {
    // Because the iterator is created on the first call, scheduling through
    // doInternationalizationConversion must be finished before any worker calls this method.
    if (_conversionsByTableItr == null)
    {
      _conversionsByTableItr = _conversionsByTable.values().iterator();
    }
    // Iteration follows TableNameComparator order, so the two tables it ranks first are handed out
    // before all others.
    if (_conversionsByTableItr.hasNext())
    {
      return _conversionsByTableItr.next();
    }
    
    // Null tells a worker that no tables remain, ending its loop.
    return null;
  }
  
  /**
   * Updates the indexes on a single table.
   * Indexes on the same column set (or with the same name) whose definition differs are dropped,
   * and missing indexes are created.
   * 
   * @param schema
   * @param desiredTableDef
   * @throws SQLException
   */
  public void updateIndexes(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    // Each desired index is compared with the table's current indexes; only the index name and
    // ordered column list take part in the comparison.
    List<IndexDefinition> indexes = desiredTableDef.getIndexDefinitions();
    
    // The current definition is read once for the whole loop, so indexes dropped or created inside
    // it are not seen by later iterations.
    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());
    for (int i=0; i<indexes.size(); i++)
    {
      IndexDefinition index = indexes.get(i);
      
      // Example: desired "t_ie1" on (a) against current "t_ie1" on (a,b) and "old_ie" on (a): both
      // match, the first by name and the second by columns.
      List<IndexDefinition> matchingIndexes = getIndexesOnSameColumnSet(currentTableDef, index);
      boolean needToCreate = true;
      for (IndexDefinition matchingIndex : matchingIndexes)
      {
        // An identical current index means the desired one already exists; other matching indexes
        // are still checked and may be dropped.
        if (compareIndexDefinitions(matchingIndex, index))
        {
          needToCreate = false;
          continue;
        }
        // some index exists on this set of columns, but with a different definition
        // so drop this index
        schema.dropIndex(matchingIndex);
      }
      
      // In the example above, both current indexes differ from "t_ie1" on (a), so both are dropped
      // and the desired index is created.
      if (needToCreate)
      {
        TimingLogger tl = startTimingLogger("creating index [" + safeString(index.getIndexName()) + "] on " + index.getTableName());
        schema.createIndex(index);
        tl.stop();
      }
    }
  }

  /**
   * Updates the primary keys on a single table.
   * 
   * @param schema
   * @param desiredTableDef
   * @throws SQLException
   */
  private void updatePrimaryKey(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    // Only a missing primary key is added; an existing key is never compared or replaced, even if
    // its columns differ.
    PrimaryKeyConstraint pkConst = desiredTableDef.getPrimaryKeyConstraint();
    if (pkConst != null)
    {
      TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());
      PrimaryKeyConstraint currentPKConst = currentTableDef.getPrimaryKeyConstraint();
      if (currentPKConst == null)
      {
        TimingLogger tl = startTimingLogger("creating primary key [" + safeString(pkConst.getConstraintName()) + "] on " + pkConst.getTableName());
        schema.addConstraint(pkConst);
        // The cache is cleared so later reads, such as the foreign key pass, see the new primary
        // key.
        schema.clearTableDefinitionByName(desiredTableDef.getTableName());
        tl.stop();
      }
    }
  }
  
  /**
   * Updates the foreign keys on a single table.
   * 
   * @param schema
   * @param desiredTableDef
   * @throws SQLException
   */
  private void updateForeignKeys(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    // Foreign keys are only added; existing ones that are absent from the desired definition or
    // differ from it are left in place.
    List<ForeignKeyConstraint> fkConsts = desiredTableDef.getForeignKeyConstraints();
    
    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());
    for (int i=0; i<fkConsts.size(); i++)
    {
      ForeignKeyConstraint fkConst = fkConsts.get(i);
      
      // Constraints marked unavailable for this database type are skipped entirely.
      if (fkConst.isAvailable(schema.getDatabaseType()) == false)
      {
        continue;
      }
            
      // A match needs the same ordered columns and the same on-delete setting; constraint names
      // are not compared.
      List<ForeignKeyConstraint> matchingConstraints = (List<ForeignKeyConstraint>) getConstraintsOnSameColumnSet(currentTableDef.getForeignKeyConstraints(), fkConst);
      if (matchingConstraints.size() == 0)
      {
        // no matching foreign key exists on this set of columns

        // tell addConstraint whether a constraint of the same name already exists in the database
        TimingLogger tl = startTimingLogger("creating foreign key [" + safeString(fkConst.getConstraintName()) + "] on " + fkConst.getTableName());
        // The flag tells addConstraint whether a current foreign key on this table already uses
        // the same name, compared case-sensitively.
        schema.addConstraint(fkConst, isConstraintNameDuplicated(currentTableDef.getForeignKeyConstraints(), fkConst));
        tl.stop();
      }
    }
  }
  
  /**
   * Updates the unique constraints on a single table.
   * 
   * @param schema
   * @param desiredTableDef
   * @throws SQLException
   */
  private void updateUniqueConstraints(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    // Unique constraints are only added, never dropped or altered.
    List<UniqueConstraint> uqConsts = desiredTableDef.getUniqueConstraints();
    
    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef.getTableName());
    for (int i=0; i<uqConsts.size(); i++)
    {
      UniqueConstraint uqConst = uqConsts.get(i);
      
      if (uqConst.isAvailable(schema.getDatabaseType()) == false)
      {
        continue;
      }
      
      // Any current unique constraint on the same ordered columns counts as present, whatever its
      // name.
      List<UniqueConstraint> matchingConstraints = (List<UniqueConstraint>) getConstraintsOnSameColumnSet(currentTableDef.getUniqueConstraints(), uqConst);
      if (matchingConstraints.size() == 0)
      {
        // no unique constraint exists on this set of columns
        
        TimingLogger tl = startTimingLogger("creating unique constraint [" + safeString(uqConst.getConstraintName()) + "] on " + uqConst.getTableName());
        schema.addConstraint(uqConst);
        tl.stop();
      }
    }
  }

  /**
   * Returns the current indexes considered to occupy the same slot as the given index: either its
   * name matches, ignoring case, or its ordered column list matches, ignoring case.
   */
  private List<IndexDefinition> getIndexesOnSameColumnSet(
      TableDefinition tableDef, IndexDefinition index)
  {
    List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
    for (IndexDefinition currentIndexDef : tableDef.getIndexDefinitions())
    {
      boolean matchFound = true;
      // A name match takes precedence over column comparison, so an index with the same name but
      // different columns is still returned and then dropped by updateIndexes.
      if (index.getIndexName().equalsIgnoreCase(currentIndexDef.getIndexName()))
      {
      	//indexes are always assumed to be the same if their names match.
      	matchFound = true;
      }
      else if (index.getColumnNames().size() != currentIndexDef.getColumnNames().size())
      {
        matchFound = false;
      }
      else
      {
        // Column order matters: (a,b) and (b,a) do not match.
        for (int i = 0; i < index.getColumnNames().size(); i++) {
          if (!index.getColumnNames().get(i)
              .equalsIgnoreCase(currentIndexDef.getColumnNames().get(i)))
          {
            matchFound = false;
          }
        }
      }
      
      // Every match is collected, not just the first, so several indexes can be returned for one
      // desired index.
      if (matchFound)
      {
        indexes.add(currentIndexDef);
      }
    }
    return indexes;
  }
  
  /**
   * Two index definitions are equal here when their names match ignoring case and their ordered
   * column lists match ignoring case; other index properties are not compared.
   */
  private boolean compareIndexDefinitions(IndexDefinition index1, IndexDefinition index2)
  {
    if (!index1.getIndexName().equalsIgnoreCase(index2.getIndexName()))
    {
      return false;
    }
    if (index1.getColumnNames().size() != index2.getColumnNames().size())
    {
      return false;
    }    
    // Column counts are already equal here, so indexing into both lists cannot run past either
    // one.
    for (int i=0; i<index1.getColumnNames().size(); i++)
    {
      if (!index1.getColumnNames().get(i).equalsIgnoreCase(index2.getColumnNames().get(i)))
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns the current constraints on exactly the same ordered column list as constToMatch;
   * unlike the index comparison, column names are compared case-sensitively.
   */
  private List<? extends Constraint> getConstraintsOnSameColumnSet(List<? extends Constraint> currentConstraints,
                                                                   Constraint                 constToMatch)
  {
    List<Constraint> matchingConstraints = new ArrayList<Constraint>();
    for (Constraint currentConst : currentConstraints)
    {
      boolean matchFound = true;
      // A count mismatch is tested first, so the column loop below never indexes past the shorter
      // list.
      if (constToMatch.getColumnNames().size() != currentConst.getColumnNames().size())
      {
        matchFound = false;
      }
      else if (constToMatch instanceof ForeignKeyConstraint &&
               currentConst instanceof ForeignKeyConstraint &&
               ((ForeignKeyConstraint)constToMatch).getOnDelete() != ((ForeignKeyConstraint)currentConst).getOnDelete())
      {
        matchFound = false;
      }
      else
      {
        for (int i=0; i<constToMatch.getColumnNames().size(); i++)
        {
          // Example: ("user_id") against ("USER_ID") does not match here, although the same names
          // would match for indexes.
          if (!constToMatch.getColumnNames().get(i).equals(currentConst.getColumnNames().get(i)))
          {
            matchFound = false;
          }
        }
      }
      
      if (matchFound)
      {
        matchingConstraints.add(currentConst);
      }
    }
    return matchingConstraints;
  }

  /**
   * Reports whether any current constraint has exactly the same name, compared case-sensitively.
   */
  private boolean isConstraintNameDuplicated(
  		List<? extends Constraint> currentConstraints, Constraint constToMatch)
  {
  	for (Constraint currentConst : currentConstraints)
    {
      if (currentConst.getConstraintName().equals(constToMatch.getConstraintName()))
      {
      	return true;
      }
    }
  	return false;
  }
  
  /**
   * Returns the text between the first "(" and the first ")"; the data type must contain both, in
   * that order.
   */
  private String getLengthFromDataType(String dataType)
  {
    // Example: "nvarchar(255)" has "(" at 8 and ")" at 12, giving substring(9, 12), which is
    // "255".
    return dataType.substring(dataType.indexOf("(") + 1, dataType.indexOf(")"));
  }
  
  /**
   * Runs custom SQL scripts found in a specific directory.  
   * 
   * 
   * @param dirName
   * @throws IOException
   * @throws SQLException
   */
  public void executeCustomSql(String dirName)
    throws IOException, SQLException
  {
    // Gathers the scripts listed in every directory's manifest before running any, so all
    // directories' scripts run one after another in manifest order.
    List<File> sqlFiles = new ArrayList<File>();
    
    // A directory without the named subdirectory or without manifest.txt contributes nothing.
    for (File schemaDir : _schemaDirs)
    {
      File dir = new File(schemaDir, dirName);
      if (!dir.exists())
      {
        continue;
      }
      
      File manifest = new File(dir, "manifest.txt");
      if (!manifest.exists())
      {
        continue;
      }
      
      // Ignore comments
      BufferedReader br = new BufferedReader(new FileReader (manifest));
      String strLine = "";
      while (strLine != null)
      {
        strLine = br.readLine();
        // Only lines beginning with "#" as the very first character are comments; an indented "#"
        // line is trimmed and treated as a file name.
        if (strLine == null || strLine.startsWith("#"))
          continue;
        
        // Surrounding whitespace is removed, so blank and whitespace-only lines are skipped.
        String sqlFileName = strLine.trim();
        if (sqlFileName.equals(""))
          continue;
        
        // Listed files that do not exist are skipped without any message.
        File sqlFile = new File(dir, sqlFileName);
        if (!sqlFile.exists())
        {
          continue;
        }
        
        sqlFiles.add(sqlFile);
      }
      // Reached only when every line was read without an exception.
      br.close();
    }
    
    // processODSFile is applied at run time, so the manifest can list files that are then skipped
    // for this schema.
    for (File sqlFile : sqlFiles)
    {
      if(processODSFile(sqlFile.getName()))
      {
        logDebug("executing SQL script: " + dirName + "/" + sqlFile.getName());
        // The configuration properties are passed along with the file; each returned statement is
        // run separately.
        List<String> sqlCommands = MiscUtil.readSqlFromFile(sqlFile, _bbConfigProps);
        
        // Statement numbers start at 1 and label each timing entry, for example "part 3" for the
        // third statement of a script.
        int stmtCount = 0;
        for (String sql : sqlCommands)
        {
          stmtCount++;
          TimingLogger tl = startTimingLogger("script: " + dirName + "/" + sqlFile.getName() + " part " + stmtCount);
          
          _dbSchema.executeSQL(sql);     
          
          tl.stop();
        }
      }
    }
  }
  /**
   * Returns false if the file name contains "ods_" and the schema is neither bb_bb60 nor bb_bb60_stats.
   * For other cases, returns true.
   * 
   * @param fileName
   * @return
   */
   private boolean processODSFile(String fileName)
   {
    // Example: schema "BB_BB60" lowercases to "bb_bb60", so every file runs; for any other schema,
    // "ods_report.sql" is skipped while "report.sql" runs.
    if(  !_dbSchema.getSchemaName().toLowerCase().contentEquals("bb_bb60") && !_dbSchema.getSchemaName().toLowerCase().contentEquals("bb_bb60_stats") && fileName.toLowerCase().indexOf("ods_") != -1)
    {
      return false;
    }
    return true;
   }
  
  ///multi-threading support classes, members, and methods
  /**
   * value object holding conversion procedure parameters.
   */
  private static class ConversionProcedureInvocation
  {
    /**
     * Parameter names and values are positional pairs: the value at each index belongs to the name
     * at the same index.
     */
    List<String> inParameterNames  = new ArrayList<String>();
    List<String> inParameterValues = new ArrayList<String>();
    List<String> outParameterNames = new ArrayList<String>();
    /**
     * Set by doInternationalizationConversion or alterColumnDefinition; a null name means no
     * conversion was chosen and the invocation is discarded.
     */
    String       procedureName = null;
    
    /**
     * Lowercased table name, used as the queue key and for clearing the cached definition after
     * conversion.
     */
    String       tableName   = null;
    String       columnName  = null;
    String       logMessage  = null;
  }
  
  /**
   * Asynchronous conversion processor.  Be sure the main thread has do all necessary internationalizations (scheduling of conversions)
   * BEFORE starting any of these async processors.  
   */
  private static class ConversionProcessor implements Runnable
  {
    /**
     * Reads the updater's schema, conversion queue and failure field directly; the updater owns
     * all of that shared state.
     */
    DbSchemaUpdater   _dbSchemaUpdater;
    int               _threadNumber;
    
    /**
     * The thread number decides which connection is used and appears in every timing message.
     */
    private ConversionProcessor(DbSchemaUpdater dbSchemaUpdater, int threadNumber)
    {
      _dbSchemaUpdater  = dbSchemaUpdater;
      _threadNumber     = threadNumber;
    }
    
        
    /**
     * Takes tables from the shared queue until it is empty or a failure has been recorded, running
     * each queued procedure on this thread's connection. A SQLException is stored in the updater
     * rather than thrown, so update() can rethrow it after all threads have joined.
     */
    public void run()
    {
      try
      {        
        List<ConversionProcedureInvocation> tableConversions = null;
        
        Connection con = null;
        // Thread 0 uses the schema's existing connection; every other thread opens its own
        // connection and closes it at the end.
        if(_threadNumber > 0)
          con = _dbSchemaUpdater._dbSchema.getNewConnection();
        else
          con = _dbSchemaUpdater._dbSchema.getConnection();
        
        try
        {
          // The failure check happens only before taking a table, so a table already handed out
          // keeps running until its own conversions finish or fail.
          while(_dbSchemaUpdater._conversionException == null && (tableConversions = _dbSchemaUpdater.nextTablesConversions()) != null)
          {
            String tableName = null;
            // Conversions for a table run one after another in the order they were queued.
            for(ConversionProcedureInvocation cpi : tableConversions)
            {
              tableName = cpi.tableName;
              TimingLogger tl = _dbSchemaUpdater.startTimingLogger("conversion of " + tableName + "." + cpi.columnName + " processed by " + _threadNumber + ": " + cpi.logMessage);
              _dbSchemaUpdater._dbSchema.executeStoredProcedure(con, cpi.procedureName, cpi.inParameterNames, cpi.inParameterValues, cpi.outParameterNames);
              tl.stop();
            }
          
            // tableName stays null only for an empty list, in which case there is no cache entry
            // to clear.
            if(tableName != null)
            {
              //When we are finished with the current table, blast it out of the definition cache, just in case:
              synchronized(_dbSchemaUpdater._dbSchema)
              {
                _dbSchemaUpdater._dbSchema.clearTableDefinitionByName(tableName);
              }
            }
          }        
        }
        finally
        {
          if(_threadNumber > 0)
          {
            //only connections opened by this processor are closed; the main connection stays open
            con.close();
          }       
        }
      }
      catch (SQLException e)
      {        
        // Recording the exception stops all workers from taking further tables; the failed table's
        // remaining conversions are not run.
        _dbSchemaUpdater._conversionException = e;
      }
    }
  }
  
  /**
   * Orders {qti_asi_data, qti_result_data} first. Alphabetical
   * order is used to break ties.
   */
  private static class TableNameComparator implements Comparator<String>, Serializable
  {
    /**
     * Needed because of the serializable interface
     */
    private static final long serialVersionUID = 0L;
    /**
     * Tables not in this map get the ordinal 0 in compare; the two listed tables sort before all
     * others.
     */
    private static Map<String, Integer> ORDINAL_VALUE = new HashMap<String, Integer>();
    static
    {
      // Negative values place these ahead of ordinary tables, and -100 is lower than -99, so
      // qti_asi_data comes first.
      ORDINAL_VALUE.put("qti_asi_data",      -100);    
      ORDINAL_VALUE.put("qti_result_data",   -99);  
    }
    
    /**
     * Orders by ordinal when either name is listed, and alphabetically when neither is.
     */
    public int compare(String comp1, String comp2)
    {
      Integer ordinal1 = ORDINAL_VALUE.get(comp1);
      Integer ordinal2 = ORDINAL_VALUE.get(comp2);
      
      if(ordinal1 == null)
      {
        ordinal1 = 0;
      }
      if(ordinal2 == null)
      {
        ordinal2 = 0;
      }
      
      // Both names unlisted, so plain String ordering breaks the tie: "alpha" sorts before "beta".
      if(ordinal1 == 0 && ordinal2 == 0)
        return comp1.compareTo(comp2);
      
      // Example: qti_asi_data (-100) against "users" (0) gives -100, so qti_asi_data sorts first;
      // qti_asi_data against qti_result_data gives -1.
      return ordinal1 - ordinal2;
    }    
  }
  
  /**
   * Simple NPE safe method that is really just for cleaning up the log messages statements.
   * 
   * @param value
   * @return
   */
  private static String safeString(String value)
  {
    // Null becomes the empty string, so a message such as "creating index [] on t" is logged for
    // an unnamed index.
    if(value == null)
      return "";
    
    return value;
  }  
}
