/*
 * Estimates how much data an upgrade would convert between character and binary column types, and
 * whether the database has the room and the logging mode that conversion needs. canConvert parses
 * each directory's schema.xml and hands every desired table to reportOnTableAndColumns. That
 * method compares the table with the live one and lets checkForInternationalizationConversion
 * measure each column whose type must change. The byte counts feed running totals, which
 * canConvert turns into required space figures and compares with free space queried from Oracle or
 * SQL Server. Every finding is written as a tab-separated line through the private log methods.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.installer.file.FileEntry;
import blackboard.installer.logging.Logger;
import blackboard.installer.logging.NullLogger;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 
 * Report on what will be involved when attempting an upgrade
 *
 */
public class DbSchemaConversionReporter extends DbSchemaLogger
{
  /**
   * One entry per schema directory; a directory without a schema.xml is skipped.
   */
  protected List<FileEntry> _schemaDirs;
  protected DbSchema _dbSchema;
  protected Properties _bbConfigProps;
  protected Logger _logger;
  /**
   * Sum of stored data across every column that needs conversion; it is set to zero only in the
   * constructor, so it keeps growing over repeated canConvert calls on one instance.
   */
  protected long _totalSize;
  /**
   * Largest single column counted toward the transaction space check; text-to-image columns count
   * here only on SQL Server.
   */
  protected long _maxSingleColumnSize;
  /**
   * Becomes true once any column needs a conversion, and nothing in this class sets it back.
   */
  protected boolean _foreignKeyRefresh = false;
  
  /**
   * Database-specific names of the generic types, lowercased so the prefix tests in
   * checkForInternationalizationConversion compare against lowercased type names.
   */
  protected String IMAGE;
  protected String VARCHAR;
  protected String NVARCHAR;
  protected String TEXT;
  protected String NTEXT;

  public DbSchemaConversionReporter(List<FileEntry> schemaDirs, DbSchema dbSchema,
      Properties bbConfigProps)
  {
    _schemaDirs = schemaDirs;
    _dbSchema = dbSchema;
    _bbConfigProps = bbConfigProps;
    // Report lines are discarded until setLogger supplies a real logger.
    _logger = new NullLogger();
    
    _totalSize = 0;
    _maxSingleColumnSize = 0;
    
    IMAGE = dbSchema.getImplDataType("image").toLowerCase();
    VARCHAR = dbSchema.getImplDataType("varchar").toLowerCase();
    NVARCHAR = dbSchema.getImplDataType("nvarchar").toLowerCase();
    TEXT = dbSchema.getImplDataType("text").toLowerCase();
    NTEXT = dbSchema.getImplDataType("ntext").toLowerCase();
  }
  
  /**
   * Sets this class's own _logger, which the private log methods write to.
   */
  @Override
  public void setLogger(Logger logger) {
    _logger = logger;
  }
  
  /**
   * Returns true only when no data needs converting, or when the log or recovery mode is the
   * required one and both free data space and free transaction space strictly exceed the
   * requirements; every check runs and logs its summary line even after an earlier one has failed.
   */
  public boolean canConvert() throws SQLException, ParserConfigurationException, SAXException, IOException
  {
    for (FileEntry schemaDir : _schemaDirs)
    {
      FileEntry schemaFile = schemaDir.getFileEntry("schema.xml");
      if (null != schemaFile)
      {
        SchemaXmlParser schemaXmlParser = new SchemaXmlParser(this);
        SchemaDefinition schemaDef = schemaXmlParser.parse(schemaFile);
        final List<TableDefinition> tableDefs = schemaDef.getTableDefinitions();
        for (int i = 0; i < tableDefs.size(); i++)
        {
          final TableDefinition desiredTableDef = tableDefs.get(i);
          reportOnTableAndColumns(_dbSchema, desiredTableDef);
        }
      }
    }
    boolean returnValue = true;
    if (_totalSize > 0)
    {
      // For example, 1,000,000 bytes to convert requires 2,300,000 bytes of free data space.
      double requiredFreeSpace = 2.3 * _totalSize;
      double currentFreeSpace = -1;
      double currentTransactionSpace = -1;
      // With a largest column of 1,000,000 bytes this comes to about 3,450,000 bytes.
      double requiredTransactionSpace = 3.4499999999999997 * _maxSingleColumnSize; // multiplier applied to the largest single column

      String freeSpaceSql = null;
      String transactionSpaceSql = null;
      if (_dbSchema.isOracle())
      {
        // On Oracle, free space is the free bytes in the tablespace named after the upper-cased
        // schema plus _DATA, and transaction space is the total bytes of the undo tablespace data
        // files.
        freeSpaceSql = "select sum(bytes) from user_free_space where tablespace_name='" + _dbSchema.getSchemaName().toUpperCase() + "_DATA'"; 
        transactionSpaceSql = "Select sum(b.bytes) from dba_tablespaces a join dba_data_files b  using (tablespace_name) where contents='UNDO'";
      }
      else
      {
        // On SQL Server, each query takes the unused pages of the data files (IsLogFile 0) or the
        // log files (IsLogFile 1) and multiplies them by 8192 bytes per page.
        freeSpaceSql = "select sum((cast(size as float) - cast(FILEPROPERTY(name, 'SpaceUsed') as float))*8192) from sysfiles where FILEPROPERTY(name, 'IsLogFile') = 0";
        transactionSpaceSql = "select sum((cast(size as float) - cast(FILEPROPERTY(name, 'SpaceUsed') as float))*8192) from sysfiles where FILEPROPERTY(name, 'IsLogFile') = 1";
      }
      String strCurrentFreeSpace = _dbSchema.executeSingleValueQuery(freeSpaceSql, new ArrayList<String>());
      try
      {
        // A null result counts as no free space and an unparsable one as -1; the requirement is
        // above zero here, so either value makes the space check fail.
        if (null != strCurrentFreeSpace)
        {
          currentFreeSpace = Double.parseDouble(strCurrentFreeSpace);
        }
        else 
        {
          currentFreeSpace = 0;
        }
      }
      catch (NumberFormatException ex)
      {
        currentFreeSpace = -1;
      }

      String strCurrentTransactionSpace = _dbSchema.executeSingleValueQuery(transactionSpaceSql, new ArrayList<String>());
      try
      {
        if (null != strCurrentTransactionSpace)
        {
          currentTransactionSpace = Double.parseDouble(strCurrentTransactionSpace);
        }
        else 
        {
          currentTransactionSpace = 0;
        }
      }
      catch (NumberFormatException ex)
      {
        currentTransactionSpace = -1;
      }
      // Pattern "0" rounds each figure to a whole number; the MB value is the byte count divided
      // by 1024 twice.
      DecimalFormat dFormat = new DecimalFormat("0");
      FieldPosition pos = new FieldPosition(0);
      log("SUMMARY", "REQUIRED_FREE_SPACE", dFormat.format(requiredFreeSpace/1024/1024, new StringBuffer(), pos).toString() + " MB", "(" + dFormat.format(requiredFreeSpace, new StringBuffer(), pos).toString() + " bytes)");
      log("SUMMARY", "CURRENT_FREE_SPACE", dFormat.format(currentFreeSpace/1024/1024, new StringBuffer(), pos).toString() + " MB", "(" + dFormat.format(currentFreeSpace, new StringBuffer(), pos).toString() + " bytes)");
      log("SUMMARY", "REQUIRED_TRANSACTION_SPACE", dFormat.format(requiredTransactionSpace/1024/1024, new StringBuffer(), pos).toString() + " MB", "(" + dFormat.format(requiredTransactionSpace, new StringBuffer(), pos).toString() + " bytes)");
      log("SUMMARY", "CURRENT_TRANSACTION_SPACE", dFormat.format(currentTransactionSpace/1024/1024, new StringBuffer(), pos).toString() + " MB", "(" + dFormat.format(currentTransactionSpace, new StringBuffer(), pos).toString() + " bytes)");
      
      if (_dbSchema.isOracle())
      {
        String logModeSql = "select log_mode from v$database";
        String logMode = _dbSchema.executeSingleValueQuery(logModeSql, new ArrayList<String>());
        // Any Oracle log mode other than NOARCHIVELOG, compared case-insensitively, blocks the
        // conversion.
        if (!logMode.equalsIgnoreCase("NOARCHIVELOG"))
        {
          log("SUMMARY", "LOG_MODE", "Log mode must be changed from " + logMode + " to NOARCHIVELOG.");
          returnValue = false;
        }
      }
      else
      {
        String recoveryModeSql = "Select databasepropertyex('" + _dbSchema.getSchemaName() + "', 'recovery')";
        String recoveryMode = _dbSchema.executeSingleValueQuery(recoveryModeSql, new ArrayList<String>());
        // The same rule on SQL Server: the database's recovery model must be SIMPLE.
        if (!recoveryMode.equalsIgnoreCase("SIMPLE"))
        {
          log("SUMMARY", "RECOVERY_MODE", "Recovery mode must be changed from " + recoveryMode + " to SIMPLE.");
          returnValue = false;
        }
      }
      if ((currentFreeSpace > requiredFreeSpace) && (currentTransactionSpace > requiredTransactionSpace))
      {
        log("SUMMARY", "STATUS", "Enough space exists to convert database.");
      }
      else
      {
        log("SUMMARY", "STATUS", "More space is required to convert database.");
        returnValue = false;
      }
    }
    else
    {
      // Nothing needs converting, so the space and mode checks are skipped and the result stays
      // true.
      log("SUMMARY", "STATUS", "No data needs to be converted.");
    }
    return returnValue;
  }

  /**
   * Columns that exist only in the desired definition are ignored, and so are tables whose current
   * definition has no columns.
   */
  public void reportOnTableAndColumns(DbSchema dbSchema, final TableDefinition desiredTableDef)
      throws SQLException
  {
    TableDefinition currentTableDef = dbSchema.getTableDefinitionByName(desiredTableDef.getTableName());
    List<ColumnDefinition> currentColumns = currentTableDef.getColumnDefinitions();

    // only check tables that have columns in the current database
    if (0 != currentColumns.size())
    {
      List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();

      for (int j = 0; j < desiredColumns.size(); j++)
      {
        ColumnDefinition desiredColumn = desiredColumns.get(j);
        ColumnDefinition currentColumn = currentTableDef.getColumnDefinition(desiredColumn
            .getColumnName());
        if (null != currentColumn)
        {
          // we need to check if the column type needs to be changed
          checkForInternationalizationConversion(dbSchema, currentTableDef, currentColumn, desiredColumn);
        }
      }
    }
  }
  
  /**
   * Chooses a conversion from the current and desired implementation types. For a column that
   * needs one, it sums the column's stored data, adds that size to the totals and logs the column
   * with its size and its type change.
   */
  private void checkForInternationalizationConversion(DbSchema dbSchema, TableDefinition currentTableDef,
      ColumnDefinition currentColumn, ColumnDefinition desiredColumn) throws SQLException
  {
    String desiredImplDataType = dbSchema.getImplDataType(desiredColumn.getDataType());
    String currentImplDataType = currentColumn.getImplDataType();
    String conversionProcName = null;
    boolean includeInTransactionSpaceCheck = true;
    
    // Branches are tried in order and the first match wins, so if one mapped type name were a
    // prefix of another, the earlier test would take the column.
    if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(IMAGE))
    {
      conversionProcName = "cnv_text_to_image";
      // A text-to-image column counts toward the transaction space check only on SQL Server; on
      // other databases its size still adds to the total.
      includeInTransactionSpaceCheck = _dbSchema.isSqlServer();
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NTEXT)) 
    {
      conversionProcName = "cnv_text_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      conversionProcName = "cnv_text_to_nvarchar";
    }
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      conversionProcName = "cnv_varchar_to_ntext";
    }        
    else if (currentImplDataType.toLowerCase().startsWith(NVARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      conversionProcName = "cnv_nvarchar_to_ntext";
    }        
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      conversionProcName = "cnv_varchar_to_nvarchar";
    }


    if (conversionProcName == null)
    {
      // no conversion is necessary
      return;
    }
    _foreignKeyRefresh = true;

    String sql = null;
    if (_dbSchema.isOracle())
    {
      // Oracle sums character lengths; SQL Server sums byte lengths, each cast to decimal(36)
      // first so that a large total does not overflow.
      sql = "select sum(length("+desiredColumn.getColumnName()+")) from " + desiredColumn.getTableName();
    }
    else
    {
      sql = "select sum(convert(decimal(36),datalength("+desiredColumn.getColumnName()+"))) from " + desiredColumn.getTableName();
    }
    String strSize = _dbSchema.executeSingleValueQuery(sql, new ArrayList<String>());
    long size = 0;
    // An empty table makes SUM return NULL, which arrives as null or as the text "null" and counts
    // as zero.
    if (null != strSize && !strSize.equalsIgnoreCase("null"))
    {
      size = Long.parseLong(strSize);
    }
    if (includeInTransactionSpaceCheck)
    {
      _maxSingleColumnSize = Math.max(_maxSingleColumnSize, size);
    }
    _totalSize += size;
    
    log(currentTableDef.getTableName(), desiredColumn.getColumnName(), String.valueOf(size), currentColumn.getImplDataType() + "->" + dbSchema.getImplDataType(desiredColumn.getDataType()));
    
}
  
  /**
   * Logs with an empty info field.
   */
  private void log(String tableName, String columnName, String value)
  {
    log(tableName, columnName, value, "");
  }
  
  /**
   * Writes one line made of schema name, table, column, value and info, separated by tabs; summary
   * lines put SUMMARY in the table slot and a key such as STATUS in the column slot.
   */
  private void log(String tableName, String columnName, String value, String info)
  {
    StringBuffer logMessage = new StringBuffer();
    logMessage.append(_dbSchema.getSchemaName());
    logMessage.append("\t");
    logMessage.append(tableName);
    logMessage.append("\t");
    logMessage.append(columnName);
    logMessage.append("\t");
    logMessage.append(value);
    logMessage.append("\t");
    logMessage.append(info);
    _logger.info(logMessage.toString());
  }
}
