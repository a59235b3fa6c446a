package blackboard.installer.db.datatemplate;

import blackboard.base.InitializationException;
import blackboard.db.schema.DbSchema;
import blackboard.installer.db.schema.DbSchemaLogger;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is used to update system tables for tests, module, layout, data
 * source, etc., i.e.: add sample tests and other data to the database. Data
 * template corresponding to tables with sample data should be located in one
 * folder and have the same naming convention, i.e.: tableName.txt as table
 * naming. Data template includes the following files and file formats:
 * main_templates.lst - this file lists all tables and their template info. Each
 * table is defined on it's own line as following: tableName : keyColumns: -
 * this is a comma separated list of column names that are to be used as keys
 * when checking is row already exists for the table updateColumns - this is a
 * comma separated list of column names to be updated while an existing row is
 * being updated tableName.txt - this file lists table columns and data to be
 * inserted into the table. The first row defines columns names, and every
 * following row defines values. First row has column number of tab-delimited
 * columns, using the same order set up for columns (in the first row) all
 * following columns need to have the same columns in the same order. All tabs
 * inside of values need to be escaped or use HTML/SQL codes instead. No NULL
 * value entries are allowed! In case that the data is dependent on the
 * platform data, special template value is to be used: @@<tag-name>@@ - this
 * tag will be replaced with the value fetched from BBConfig.properties. In
 * order to activate INSERTing via the stored procedure instead of direct SQL,
 * add a * in front of the tableName in the comma separated list of tables in
 * main_templates.lst file. Insert via stored procedures construct the stored
 * procedure name by appending _cr after tableName, i.e.: nb_data_cr for
 * nb_data table. This template can be used to auto-generate from existing data
 * - the following queries can be used for that task in Oracle. It will
 * generate data template tableName.txt file and template to be used as input
 * parameter: - list of column names for table instance: (this assumes empty
 * template file ready to be filled in with data, and the schema create script
 * intact) select column_name, data_type from valid_columns where table_name =
 * 'BOOKMARK_DATA_POINT' and column_name in
 * ('PK1','PK2','BOOKMARK_PK1','PK2','LATEST_ACTIVITY_DATE') order by
 * column_id; - collate data into data template file: select
 * pk1,pk2,bookmark_pk1,title,latest_activity_date from BOOKMARK_DATA_POINT; -
 * columns needed to update data template manually: select table_name,
 * column_name from valid_columns where table_name = 'BOOKMARK_DATA_POINT' and
 * column_name in ('PK1','PK2','BOOKMARK_PK1','TITLE','LATEST_ACTIVITY_DATE')
 * order by column_id;
 */
public class DataTemplateUpdater
{
  public static final String DATA_TEMPLATES_DIR = "datatemplates";

  private static final String RUNTIME_DB_NAME = "runtime.db.name";

  private static final String SOFTWARE_TITLE = "software_title";

  private static final String SOFTWARE_TITLE_HTML = "software_title_html";

  private static final String DEFAULT_PRODUCT_NAME = "Blackboard_Learning_System";

  private List<File> _schemaDirs;

  private DbSchema _dbSchema;

  private List<DataTemplate> _dataTemplates = new ArrayList<DataTemplate>();

  private boolean _licenseInit = false;

  /**
   * Maps "<column>:<template cell>" to the pk1 of the row that produced it. For example,
   * "module_mpk:7" -> "105". Entries exist only after that row is processed, so a referencing
   * table must be listed after the table it refers to.
   */
  private Map<String, String> _mpkMap = new HashMap<String, String>();

  private Properties _bbConfigProperties;

  private DbSchemaLogger _dbSchemaLogger;

  /**
   * Row outcomes returned by updateDataRow and counted per table in update().
   */
  private static final int ROW_NOT_CHANGED = 0;

  private static final int ROW_INSERTED = 1;

  private static final int ROW_UPDATED = 2;

  public DataTemplateUpdater(List<File> schemaDirs, DbSchema dbSchema,
      Properties bbConfigProperties, DbSchemaLogger dbSchemaLogger)
  {
    _schemaDirs = schemaDirs;
    _dbSchema = dbSchema;
    _dbSchemaLogger = dbSchemaLogger;

    // Prepare the full bbConfig property set
    _bbConfigProperties = new Properties(bbConfigProperties);
    // The copy above holds the caller's properties only as defaults. This setProperty call, and
    // the later ones, therefore never change the caller's object. Template values can use the
    // schema name as @@runtime.db.name@@.
    _bbConfigProperties.setProperty(RUNTIME_DB_NAME, _dbSchema.getSchemaName()
        .toLowerCase());
  }

  private void initLicenseInfo() throws IOException, InitializationException
  {
    // Runs at most once per instance. The flag is set only after both titles are stored, so a
    // failure here is retried on the next update().
    if (_licenseInit)
    {
      return;
    }

    // Pull product name and appropriate software titles for insertion into
    // data inserted using the data template functionality
    File licenseFile = new File(_bbConfigProperties.getProperty("bbconfig.basedir")
        + "/config/license/blackboard-license.xml.new");
    LicenseManager license = LicenseManagerFactory.newInstance(licenseFile, true);

    File file = new File(_bbConfigProperties.getProperty("bbconfig.base.shared.dir")
        + "/locale/en_US/messages", "license_info.properties");

    Properties licenseProps = new blackboard.installer.Properties(file.toString());

    // Property keys use the product name with spaces replaced. For example, product "A B" reads
    // "A_B.product_family_name.tm".
    String key = license.getProductName().replace(' ', '_');

    String softwareTitle = licenseProps.getProperty(key + ".product_family_name.tm");
    String softwareTitleHtml = licenseProps.getProperty(key
        + ".product_family_name_html.tm");

    // If either title is missing, both come from the fallback product so the pair stays
    // consistent. If the fallback keys are missing too, setProperty receives null and throws
    // NullPointerException.
    if (null == softwareTitle || null == softwareTitleHtml)
    {
      _dbSchemaLogger.logError("Could not find product name \"" + key + "\"; using "
          + DEFAULT_PRODUCT_NAME + " instead!");
      softwareTitle = licenseProps.getProperty(DEFAULT_PRODUCT_NAME
          + ".product_family_name.tm");
      softwareTitleHtml = licenseProps.getProperty(DEFAULT_PRODUCT_NAME
          + ".product_family_name_html.tm");
    }
    // Add software titles so we can replace tokens in the template data
    _bbConfigProperties.setProperty(SOFTWARE_TITLE, softwareTitle);
    _bbConfigProperties.setProperty(SOFTWARE_TITLE_HTML, softwareTitleHtml);

    _licenseInit = true;
  }

  /**
   * Main method called to start the update process (reads the files and inserts
   * those data rows that have been added to datatemplates into the database)
   * 
   * @throws IOException
   * @throws SQLException
   * @throws InitializationException
   */
  public synchronized void update() throws IOException, SQLException,
      InitializationException
  {
    // Must run before any row is read, because template cells can refer to software_title and
    // software_title_html as @@ tags.
    initLicenseInfo();

    // MPK to PK map for data sources
    _mpkMap = new HashMap<String, String>();

    // Find any data template files that exist
    for (File schemaDir : _schemaDirs)
    {
      // The mpk map is reset once per call, not per directory. Later directories can therefore
      // resolve mpk values recorded by earlier ones.
      File dataTemplateDir = new File(schemaDir, DATA_TEMPLATES_DIR);
      if (dataTemplateDir.exists() == false)
      {
        continue;
      }

      // Clear info loaded for every entry
      _dataTemplates = new ArrayList<DataTemplate>();

      // Parse main templates file with templates info
      File mainTemplatesFile = new File(dataTemplateDir, "main_templates.lst");
      // Template lists are rebuilt for every directory. Header names are appended to each
      // template's column list, so reusing a template would double its columns.
      if (mainTemplatesFile.exists() == false)
      {
        continue;
      }

      // To get the list of templates
      parseMainTemplateList(mainTemplatesFile);

      // Now read the data for every data template
      for (DataTemplate dataTemplate : _dataTemplates)
      {
        File dataTemplateFile = new File(dataTemplateDir, dataTemplate.getTableName()
            + ".txt");
        if (dataTemplateFile.exists() == false)
        {
          continue;
        }

        _dbSchemaLogger.logDebug("Parsing data template: " + dataTemplateFile.toString());

        // The first line is the header. It is lowercased so column lookups match, and split with
        // limit -1 so trailing empty names are kept. An empty file makes readLine return null, and
        // the call throws.
        BufferedReader br = new BufferedReader(new FileReader(dataTemplateFile));
        // Read header line to find column names
        String strLine = br.readLine().toLowerCase();
        // Columns should be tab delimited (pad rows with empty cells as needed)
        dataTemplate.getColumnNames().addAll(
            Arrays.asList(strLine.split("\t", -1)));

        // Read column data for every row in the template file
        int insertCount = 0;
        int updateCount = 0;
        // At end of file the inner check skips the row and the loop condition then ends the loop.
        // Blank or all-whitespace lines are never sent to the database.
        while (strLine != null)
        {
          strLine = br.readLine();
          // Skip empty lines
          if (strLine == null || strLine.trim().equals(""))
          {
            continue;
          }
          // Limit -1 keeps trailing empty cells, so "a\t\t" gives three values. A row shorter than
          // the header reads its missing cells as "".
          List<String> dataList = Arrays.asList(strLine.split("\t", -1));

          int rowStatus = ROW_NOT_CHANGED;
          try
          {
            // A failing row is logged with its text and rethrown, which stops the whole update.
            rowStatus = updateDataRow(dataTemplate, dataList);
          }
          catch (SQLException se)
          {
            _dbSchemaLogger.logError("Failed to update row '" + strLine + "'");
            br.close();
            throw se;
          }

          if (rowStatus == ROW_INSERTED)
          {
            insertCount++;
          }
          else if (rowStatus == ROW_UPDATED)
          {
            updateCount++;
          }
        }
        br.close();

        _dbSchemaLogger.logDebug("Updating datatemplate for "
            + dataTemplate.getTableName() + " : " + insertCount
            + " row(s) inserted, " + updateCount + " row(s) updated");
      }
    }
  }

  /**
   * Main method called to remove the data that has been added to the database
   * (reads the files and removes those data rows that have been added to
   * datatemplates from the database)
   * 
   * @throws IOException
   */
  public synchronized void removeAllData() throws IOException
  {
    // Find any data template files that exist
    for (File schemaDir : _schemaDirs)
    {
      File dataTemplateDir = new File(schemaDir, DATA_TEMPLATES_DIR);
      if (dataTemplateDir.exists() == false)
      {
        continue;
      }

      // Clear info loaded for every entry
      _dataTemplates = new ArrayList<DataTemplate>();
      // Unlike update(), removal resets the mpk map per directory, so references across
      // directories do not resolve here.
      _mpkMap = new HashMap<String, String>();

      // Parse main templates file with templates info
      File mainTemplatesFile = new File(dataTemplateDir, "main_templates.lst");
      if (mainTemplatesFile.exists() == false)
      {
        continue;
      }

      // To get the list of templates
      parseMainTemplateList(mainTemplatesFile);

      // Now read the data for every data template
      for (int i = 0; i < _dataTemplates.size(); i++)
      {
        DataTemplate dataTemplate = _dataTemplates.get(i);
        File dataTemplateFile = new File(dataTemplateDir, dataTemplate.getTableName()
            + ".txt");
        if (dataTemplateFile.exists() == false)
        {
          continue;
        }

        _dbSchemaLogger.logDebug("Parsing data template: " + dataTemplateFile.toString());

        BufferedReader br = new BufferedReader(new FileReader(dataTemplateFile));
        // Read header line to find column names
        String strLine = br.readLine().toLowerCase();
        // Columns should be tab delimited (pad rows with empty cells as needed)
        dataTemplate.getColumnNames().addAll(
            Arrays.asList(strLine.split("\t", -1)));

        // Read column data for every row in the template file
        int removeCount = 0;
        while (strLine != null)
        {
          // Unlike update(), blank lines are passed on to removeDataRow.
          strLine = br.readLine();
          // Stop at end of file
          if (strLine == null)
          {
            continue;
          }
          List<String> dataList = Arrays.asList(strLine.split("\t", -1));

          // removeDataRow swallows SQL and mapping failures, so a row that cannot be found or
          // removed is only left out of the count.
          if (removeDataRow(dataTemplate, dataList))
          {
            removeCount++;
          }
        }
        br.close();

        _dbSchemaLogger.logDebug("Removing data from " + dataTemplate.getTableName()
            + " : " + removeCount + " row(s) deleted");
      }
    }
  }

  /**
   * Read main list of the datatemplates and store the info in _dataTemplates
   * 
   * @param mainTemplatesFile
   * @throws IOException
   */
  private void parseMainTemplateList(File mainTemplatesFile) throws IOException
  {
    // Each line has the form "[*][~]table:key1,key2:upd1,upd2". The prefixes are checked in that
    // order, so "*~t" means procedure insert plus readonly, while "~*t" gives a readonly table
    // named "*t".
    BufferedReader br = new BufferedReader(new FileReader(mainTemplatesFile));

    String strLine = "";
    // Read list of the tables and key/update columns
    while (strLine != null)
    {
      // Only lines whose first character is '#' are comments. A '#' after leading spaces is read
      // as a table line.
      strLine = br.readLine();
      // Skip non-tables, i.e.: commented or blank lines
      if (strLine == null || strLine.startsWith("#") || strLine.trim().equals(""))
      {
        continue;
      }

      // 0 - tableName; 1 - keyColumnNames; 2 - updateColumnNames
      // empty column names in the comma separated lists are skipped
      StringTokenizer stMain = new StringTokenizer(strLine, ":");

      // StringTokenizer drops empty fields, so "t::a" reads "a" as the key list, not the update
      // list. A line made only of ':' characters has no token, and nextToken throws.
      String tableName = stMain.nextToken().toLowerCase().trim();

      boolean useProcToInsert = false;
      boolean readonly = false;
      if (tableName.startsWith("*"))
      {
        tableName = tableName.substring(1, tableName.length());
        useProcToInsert = true;
      }
      if (tableName.startsWith("~"))
      {
        tableName = tableName.substring(1, tableName.length());
        readonly = true;
      }

      DataTemplate dataTemplate = new DataTemplate(tableName, useProcToInsert,
          readonly);

      // Key and update lists are optional. Blank entries such as those in "a,,b" are dropped.
      if (stMain.hasMoreTokens())
      {
        String strKeyList = stMain.nextToken();
        StringTokenizer stKeys = new StringTokenizer(strKeyList, ",");
        while (stKeys.hasMoreTokens())
        {
          String strKeyCol = stKeys.nextToken().toLowerCase().trim();
          if (!strKeyCol.equals(""))
            dataTemplate.getKeyColumnNames().add(strKeyCol);
        }
      }

      if (stMain.hasMoreTokens())
      {
        String strUpdateList = stMain.nextToken();
        StringTokenizer stUpdates = new StringTokenizer(strUpdateList, ",");
        while (stUpdates.hasMoreTokens())
        {
          String strUpdateCol = stUpdates.nextToken().toLowerCase().trim();
          if (!strUpdateCol.equals(""))
            dataTemplate.getUpdateColumnNames().add(strUpdateCol);
        }
      }

      _dataTemplates.add(dataTemplate);
    }

    br.close();
  }

  /**
   * Will update the row of data into the table
   * 
   * @param dataTemplate
   * @param dataList
   *          data list
   * @return status of the row - update/insert or no change
   * @throws SQLException
   */
  private int updateDataRow(DataTemplate dataTemplate, List<String> dataList)
      throws SQLException
  {
    // Looks the row up by its key columns. A missing row is inserted. An existing row gets its
    // update columns rewritten unless the table is readonly or has no update columns. In every
    // case the row's own mpk is recorded for later rows.
    String pk1 = null;
    int status = ROW_NOT_CHANGED;

    List<String> sqlParams = new ArrayList<String>();
    StringBuffer sql = new StringBuffer();

    // Find the key into database
    sql.append("select pk1 from ");
    sql.append(dataTemplate.getTableName());
    sql.append(" where ");
    // All key columns are ANDed together
    for (int i = 0; i < dataTemplate.getKeyColumnNames().size(); i++)
    {
      String keyColName = dataTemplate.getKeyColumnNames().get(i);

      if (i > 0)
      {
        sql.append(" and ");
      }

      String param = getDataValue(dataTemplate, dataList, keyColName);

      // Check if the key column is NULL
      if ("".equals(param))
      {
        // An empty cell means NULL. It becomes "is null" with no parameter, so the parameters stay
        // aligned with the ? marks.
        sql.append(getColumnName(dataTemplate, keyColName));
        sql.append(" is null ");

      }
      else
      {
        sqlParams.add(param);
        sql.append(getColumnName(dataTemplate, keyColName));
        sql.append("= ? ");
      }
    }
    // Check if the update/insert of the data needs to be performed
    pk1 = _dbSchema.executeSingleValueQuery(sql.toString(), sqlParams);

    // A null result is taken as "no such row".
    if (pk1 == null)
    {
      // Data row needs to be added into the database

      // Add the row into the DB
      if (dataTemplate.getInsertViaStoredProcedure())
      {
        pk1 = insertViaProc(dataTemplate, dataList);
      }
      else
      {
        pk1 = insertViaSQL(dataTemplate, dataList);
      }
      status = ROW_INSERTED;
    }
    else if (dataTemplate.isReadonly() == false
        && dataTemplate.getUpdateColumnNames().size() > 0)
    {
      // Existing data row gets its update columns rewritten
      sqlParams = new ArrayList<String>();
      // Parameters are added in ? order: update columns first, then keys.
      sql = new StringBuffer();

      sql.append("update ");
      sql.append(dataTemplate.getTableName());
      sql.append(" set ");
      for (int i = 0; i < dataTemplate.getUpdateColumnNames().size(); i++)
      {
        String updateColName = dataTemplate.getUpdateColumnNames().get(i);

        if (i > 0)
        {
          sql.append(" , ");
        }
        sqlParams.add(getDataValue(dataTemplate, dataList, updateColName));
        sql.append(getColumnName(dataTemplate, updateColName));
        sql.append("= ? ");
      }
      sql.append(" where ");
      // All key columns are ANDed together
      for (int i = 0; i < dataTemplate.getKeyColumnNames().size(); i++)
      {
        String keyColName = dataTemplate.getKeyColumnNames().get(i);
        
        if (i > 0)
        {
          sql.append(" and ");
        }

        // As in the lookup above, an empty key cell is written as "is null" with no parameter.
        String param = getDataValue(dataTemplate, dataList, keyColName);
        sql.append(getColumnName(dataTemplate, keyColName));
        if ("".equals(param))
        {
          sql.append(" is null ");
        }
        else
        {
          sqlParams.add(param);
          sql.append("= ? ");
        }
      }

      _dbSchema.executeUpdate(sql.toString(), sqlParams);
      status = ROW_UPDATED;
    }

    // Table might be associated with stored MPKs in the _mpkMap, those should
    // be collected - they might be used as part of the data expression.
    int mpkPosition = dataTemplate.getColumnPosition(dataTemplate.getTableName() + "_mpk");
    // The raw cell is used as the key, e.g. module_mpk "7" with pk1 "105" stores "module_mpk:7" ->
    // "105". A readonly or unchanged row is still recorded.
    if (mpkPosition >= 0 && pk1 != null) {
      String mpkValue = dataList.get(mpkPosition);
      String mpkKey = dataTemplate.getTableName() + "_mpk" + ":" + mpkValue;
      _mpkMap.put(mpkKey, pk1);
    }

    return status;
  }

  /**
   * Will remove a row of data from the table
   * 
   * @param dataTemplate
   * @param dataList
   * @return true if an existing row was removed from the table; false if no
   *         updates required
   */
  private boolean removeDataRow(DataTemplate dataTemplate, List<String> dataList)
  {
    // Deletes through the "<table>_rm" procedure, passing pk1 as p1. Readonly tables are only
    // looked up. SQL and mpk mapping failures are swallowed and reported as false. An unknown
    // column still throws.
    String pk1 = null;
    boolean dataRemoved = false;

    try
    {
      List<String> sqlParams = new ArrayList<String>();
      StringBuffer sql = new StringBuffer();

      // Find the key into database
      sql.append("select pk1 from ");
      sql.append(dataTemplate.getTableName());
      sql.append(" where ");
      // All key columns are ANDed together
      for (int i = 0; i < dataTemplate.getKeyColumnNames().size(); i++)
      {
        String keyColName = dataTemplate.getKeyColumnNames().get(i);

        if (i > 0)
        {
          sql.append(" and ");
        }

        sqlParams.add(getDataValue(dataTemplate, dataList, keyColName));
        sql.append(getColumnName(dataTemplate, keyColName));
        sql.append("= ? ");
      }
      
      // Check if data exists into the table to perform any removal
      pk1 = _dbSchema.executeSingleValueQuery(sql.toString(), sqlParams);

      if (dataTemplate.isReadonly() == false && pk1 != null)
      {
        // Remove the row from the DB using the _rm stored procedure
        List<String> inParams = new ArrayList<String>();
        inParams.add("p1");
        List<String> inValues = new ArrayList<String>();
        inValues.add(pk1);
        List<String> outParams = new ArrayList<String>();

        _dbSchema.executeStoredProcedure(dataTemplate.getTableName() + "_rm", inParams,
            inValues, outParams);

        dataRemoved = true;
      }

      // Table might be associated with stored MPKs in the _mpkMap, those should
      // be collected - they might be used as part of the data expression.
      int mpkPosition = dataTemplate.getColumnPosition(dataTemplate.getTableName() + "_mpk");
      // Recorded even for readonly rows, so rows in later tables can still resolve their
      // references.
      if (mpkPosition >= 0 && pk1 != null) {
        String mpkValue = dataList.get(mpkPosition);
        String mpkKey = dataTemplate.getTableName() + "_mpk" + ":" + mpkValue;
        _mpkMap.put(mpkKey, pk1);
      }
    }
    catch (SQLException se)
    { // pass
    }
    catch (UnknownKeyMappingException ume)
    { // pass
    }

    return dataRemoved;
  }

  /**
   * Get corresponding column name for the one passed in. It is either directly
   * a column name from the table, or column name from the corresponding table.
   * Basically it returns pk1 columns for mpk column names
   * 
   * @param colName
   * @return
   */
  private String getColumnName(DataTemplate dataTemplate, String colName)
  {
    // Maps a template column to the real column. Name comparisons are case-sensitive except for
    // the table's own mpk, which matters only if the name is not already lowercase.
    String value = colName;

    if (colName.endsWith("_mpk"))
    {
      // Checked before the generic rule, which would give "data_source_pk1".
      if (colName.equals("data_source_mpk"))
      {
        value = "data_src_pk1";
      }
      else if (colName.equalsIgnoreCase(dataTemplate.getTableName() + "_mpk"))
      {
        value = "pk1";
      }
      else
      {
        // A '|' splits the real column from the mpk column whose map supplies the value. For
        // example, "title|forum_mpk" writes to "title".
        int pipeIndex = colName.indexOf('|');

        if (pipeIndex == -1) // no mapping needed
        {
          // Every "_mpk" occurrence is replaced, e.g. "forum_mpk" -> "forum_pk1".
          value = colName.replaceAll("_mpk", "_pk1");
        }
        else
        {
          // Don't care about value being replaced for the _mpk column.
          value = colName.substring(0, pipeIndex);
        }
      }
    }
    return value;
  }

  /**
   * Retrieve value of the key field being retrieved within a data list - this
   * is just to manage nulls and other special conditions.
   * 
   * @param dataTemplate
   *          The data template information
   * 
   * @param dataList
   *          Current list of data being processed
   * 
   * @param colName
   *          The name of the column to process. This column must exist in the
   *          data list. An exception will be thrown everytime a missing column
   *          is requested.
   * 
   * @return Returns a value within the data list. If the colName is found to end
   *         with "_mpk" then the value is interpreted as a "mpk" key and the
   *         return value will be the "pk1" value of a previously ingested data
   *         row. Data rows that have zero length will return zero length.
   */
  private String getDataValue(DataTemplate dataTemplate, List<String> dataList,
      String colName)
  {
    String value = null;
    
    // An unknown column throws RuntimeException. A short row yields "" for its missing trailing
    // cells.
    int position = dataTemplate.getColumnPosition(colName);
    if (position < 0)
      throw new RuntimeException("Column " + colName
          + " not found in datatemplate " + dataTemplate.getTableName() + ".");

    if (position >= dataList.size())
      return "";
    
    value = dataList.get(position);
    
    // Any column ending in module_mpk resolves through "module_mpk:", whatever its prefix. For
    // example, "parent_module_mpk" with value "3" looks up "module_mpk:3".
    if ((dataTemplate.getTableName().equals("layout_family"))
        && (colName.endsWith("module_mpk"))
        && (value.equals("") == false))
    {
      String mpkKey = "module_mpk:" + value;
      value = _mpkMap.get(mpkKey);
      if (value == null)
        throw new UnknownKeyMappingException("Requested data " + mpkKey
            + " not found in datatemplate.");
    }
    else if ((colName.endsWith("_mpk")) && (value.equals("") == false))
    {
      // Update lets an unresolved key propagate and stops; removal swallows it. An empty cell
      // skips the lookup and stays "".
      String mpkColName = colName;
      int pipeIndex = colName.indexOf('|');
      // compound mapping, i.e.: forum_mpk | bookmark_mpk - should map title to
      // forum or bookmark pk1
      if (pipeIndex == -1) 
      {
        // no mapping needed
      }
      else
      {
        mpkColName = colName.substring(pipeIndex + 1); // map value to the column
      }
      
      // For example, "forum_mpk" with value "12" looks up "forum_mpk:12". The cell is not trimmed,
      // so "12 " is a different key.
      String mpkKey = mpkColName + ":" + value;
      value = _mpkMap.get(mpkKey);
      if (value == null)
        throw new UnknownKeyMappingException("Requested data " + mpkKey
            + " not found in datatemplate.");
    }
    else if ((dataTemplate.getTableName().equals("design_template_item"))
        && (colName.equals("label"))
        && (!value.equals("")))
    {
      // Pieces between "@@" are replaced when they are mpk map keys. For example, "Go
      // @@module_mpk:3@@" gives "Go " plus that pk1. Unmatched pieces are kept, but the markers
      // are always removed, so "a@@b" becomes "ab".
      String[] splitValues = value.split("@@");

      String newValue = "";
      for (int i = 0; i < splitValues.length; i++)
      {
        // Values that are prepended with @@ but aren't found in _mpkMap
        // will return the original value from splitValues
        String tmp = _mpkMap.get(splitValues[i]);

        if (tmp != null)
        {
          newValue += tmp;
        }
        else
        {
          newValue += splitValues[i];
        }
      }

      value = newValue;
    }
    else if ((dataTemplate.getTableName().equals("score_provider"))
        && (colName.endsWith("_action"))
        && (!value.equals("")))
    {
      // Same piecewise replacement as for labels, but from the config properties. For example,
      // "@@runtime.db.name@@/x" becomes the lowercased schema name plus "/x".
      String[] splitValues = value.split("@@");

      String newValue = "";
      for (int i = 0; i < splitValues.length; i++)
      {
        // Values that are prepended with @@ but aren't found in _bbConfigProperties
        // will return the original value from splitValues
        String tmp =
          _bbConfigProperties.getProperty(splitValues[i], null);

        if (tmp != null)
        {
          newValue += tmp;
        }
        else
        {
          newValue += splitValues[i];
        }
      }

      value = newValue;
    }
    else if (value.startsWith("@@"))
    {
      // Grab the name of the key enclosed between @@ markers
      String keyName = value.substring(2, value.length() - 2);
      // Pull the value from the _bbConfigProperties object
      value = _bbConfigProperties.getProperty(keyName, value);
    }
    
    // Above, a cell such as "@@name@@" becomes the property "name" by cutting two characters from
    // each end. An unknown name keeps the cell unchanged, markers included. Trimming comes after
    // every substitution, so it also applies to resolved pk1 and property values.
    if (value != null)
      value = value.trim();

    return value;
  }

  /**
   * Insert data using stored procedure for the table, i.e.:
   * table_name_cr stored procedure call
   * 
   * @param dataTemplate
   * @param dataList
   * @return
   * @throws SQLException
   */
  protected String insertViaProc(DataTemplate dataTemplate, List<String> dataList)
      throws SQLException
  {
    // Every header column is passed in header order. Parameter names are the mapped column names,
    // and values are resolved exactly as for SQL inserts.
    List<String> inParams = new ArrayList<String>();
    // Build list of input parameters based on the data template parameter
    for (int i = 0; i < dataTemplate.getColumnNames().size() ; i++)
    {
      inParams.add(getColumnName(dataTemplate, dataTemplate.getColumnNames().get(i)));
    }
    
    List<String> inValues = new ArrayList<String>();
    for (int i = 0; i < dataTemplate.getColumnNames().size() ; i++)
    {
      inValues.add(getDataValue(dataTemplate, dataList, dataTemplate.getColumnNames().get(i)));
    }
    
    List<String> outParams = new ArrayList<String>();
    // Name of the pk1 value to be returned
    outParams.add("pk1");

    // Execute create stored procedure (table_cr) and return new pk1 value
    List<String> outValues = _dbSchema.executeStoredProcedure(dataTemplate.getTableName() +
        "_cr", inParams, inValues, outParams);

    // The only out parameter requested is pk1, so index 0 is the new key.
    return outValues.get(0);
  }

  /**
   * Insert using plain SQL 
   * 
   * @param dataTemplate
   * @param dataList
   * @return
   * @throws SQLException
   */
  protected String insertViaSQL(DataTemplate dataTemplate, List<String> dataList)
      throws SQLException
  {
    // On Oracle without a pk1 column, the key comes from "<table>_seq" before the insert. On SQL
    // Server it is read after the insert. On Oracle with an explicit pk1 column, null is returned
    // and the row's own mpk is not recorded.
    String pk1 = null;

    // get a newid for the pk1 column in Oracle only.  In SQL Server
    // pk1 is auto-incremented unless identity insert is switched on.

    if (_dbSchema.isOracle())
    {
      // Check to see if pk1 is in the list of column names
      boolean pk1PosFound = dataTemplate.getColumnPosition("pk1") >= 0;

      if (!pk1PosFound)
      {
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(dataTemplate.getTableName());
        sql.append("_seq.nextval from dual");

        pk1 = _dbSchema.executeSingleValueQuery(sql.toString(), new ArrayList<String>());
      }
    }

    List<String> sqlParams = new ArrayList<String>();
    StringBuffer colNames = new StringBuffer();
    StringBuffer colValues = new StringBuffer();

    // first set up pk1 and value if needed

    // pk is in Oracle only and not set in the list of columns... add it
    if (_dbSchema.isOracle() && dataTemplate.getColumnPosition("pk1") < 0)
    {
      // Placed first so its ? lines up with the first parameter.
      colNames.append("pk1, ");
      colValues.append("?, ");
      sqlParams.add(pk1);
    }

    // Tracks whether or not a preceeding comma is necessary for subsequent
    // entries on the insert list.
    boolean needsPreceedingComma = false;
    for (int i = 0; i < dataTemplate.getColumnNames().size() ; i++)
    {
      String colName = dataTemplate.getColumnNames().get(i);
      // The table's own _mpk column only identifies the row within the
      // templates and is not inserted
      if (colName.equalsIgnoreCase(dataTemplate.getTableName() + "_mpk"))
      {
        continue;
      }

      // The comma is decided by a flag, not by the index, because the skipped own-mpk column may
      // be the first column.
      if (needsPreceedingComma)
      {
        colNames.append(" ,");
        colValues.append(" ,");
      }

      sqlParams.add(getDataValue(dataTemplate, dataList, colName));
      colNames.append(getColumnName(dataTemplate, colName));
      colValues.append("?");
      // We have inserted a column name, next time we may need a comma
      needsPreceedingComma = true;
    }

    StringBuffer sql = new StringBuffer();

    // pk will be auto-incremented unless a value is given...
    // turn on identity inserted for SQLServer if a value is assigned...
    if (_dbSchema.isSqlServer() && dataTemplate.getColumnPosition("pk1") >= 0)
    {
      // SQL Server rejects explicit values for an identity column unless this is on. The same
      // statement switches it off again after the insert.
      sql.append("SET IDENTITY_INSERT "+ dataTemplate.getTableName() +" ON;");
    }

    sql.append("insert into ");
    sql.append(dataTemplate.getTableName());
    sql.append("(");
    sql.append(colNames.toString());
    sql.append(") values (");
    sql.append(colValues.toString());
    sql.append(")");

    if (_dbSchema.isSqlServer() && dataTemplate.getColumnPosition("pk1") >= 0)
    {
      // Switch off identity insert mode again
      sql.append("; SET IDENTITY_INSERT "+ dataTemplate.getTableName() +" OFF;");
    }

    _dbSchema.executeUpdate(sql.toString(), sqlParams);

    if (_dbSchema.isSqlServer())
    {
      // @@identity is the last identity value generated on the connection, which includes any
      // generated by triggers.
      pk1 = _dbSchema.executeSingleValueQuery("select @@identity", new ArrayList<String>());
    }

    return pk1;
  }
  
  /**
   * UnknownKeymappingException 
   * 
   * This exception would be thrown by getDataValue everytime an unknown
   * key=value pair is requested by a data list line.
   *
   */
  private static class UnknownKeyMappingException extends RuntimeException {
    /**
     * Unchecked, so getDataValue can throw it without declaring it. update() lets it propagate,
     * while removeDataRow catches it.
     */
    private static final long serialVersionUID = 0L;

    public UnknownKeyMappingException(String string) {
      super(string);
    }
  }
  
}
