/*
 * Checks that each Blackboard database on a Microsoft SQL Server host has the expected
 * ANSI-related options, but only during an update on Windows. validate() gets the instances from
 * MiscUtil and builds a schema for each database. For every entry in DESIRED_SETTINGS it queries
 * databasepropertyex, using the schema name and the matching property name from _sqlSettingsMap,
 * and warns when the returned value differs. All messages attach to the database host name
 * property. The validator has no per-property settings, so validate(String) ignores its argument
 * and runs the global check.
 */
package blackboard.installer.validation;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.db.schema.MiscUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * ANSI settings for Microsoft SQL Server. 
 */
public class MSSqlSettingsValidator extends Validator
{ 
  /**
   * Option names used as keys in both maps and shown in warnings.
   */
  private final static String ANSI_NULLS = "ANSI_NULLS";
  private final static String ANSI_PADDING = "ANSI_PADDING";
  private final static String ANSI_WARNINGS = "ANSI_WARNINGS";
  private final static String ARITHABORT = "ARITHABORT";
  private final static String CONCAT_NULL_YIELDS_NULL = "CONCAT_NULL_YIELDS_NULL";
  private final static String NUMERIC_ROUNDABORT = "NUMERIC_ROUNDABORT";
  private final static String QUOTED_IDENTIFIER = "QUOTED_IDENTIFIER";
  
  /**
   * Property names passed to databasepropertyex; each is paired with an option name in
   * _sqlSettingsMap.
   */
  private final static String CHECK_ANSI_NULLS = "IsAnsiNullsEnabled";
  private final static String CHECK_ANSI_PADDING = "IsAnsiPaddingEnabled";
  private final static String CHECK_ANSI_WARNINGS = "IsAnsiWarningsEnabled";
  private final static String CHECK_ARITHABORT = "IsArithmeticAbortEnabled";
  private final static String CHECK_CONCAT_NULL_YIELDS_NULL = "IsNullConcat";
  private final static String CHECK_NUMERIC_ROUNDABORT = "IsNumericRoundAbortEnabled";
  private final static String CHECK_QUOTED_IDENTIFIER = "IsQuotedIdentifiersEnabled";
  
  private final static List<String> _properties = new Vector<String>();
  
  /**
   * Expected value per option: 1 for every option except NUMERIC_ROUNDABORT, which must be 0. The
   * comparison is on text, so a 1 must come back from the query as "1".
   */
  public static Map<String, Integer> DESIRED_SETTINGS = new HashMap<String, Integer>();

  private static Map<String,String> _sqlSettingsMap = new HashMap<String,String>();
  
  static 
  {
    DESIRED_SETTINGS.put(ANSI_NULLS, 1);
    DESIRED_SETTINGS.put(ANSI_PADDING, 1);
    DESIRED_SETTINGS.put(ANSI_WARNINGS, 1);
    DESIRED_SETTINGS.put(ARITHABORT, 1);
    DESIRED_SETTINGS.put(CONCAT_NULL_YIELDS_NULL, 1);
    DESIRED_SETTINGS.put(NUMERIC_ROUNDABORT, 0);
    DESIRED_SETTINGS.put(QUOTED_IDENTIFIER, 1);
 
    _sqlSettingsMap.put(ANSI_NULLS, CHECK_ANSI_NULLS);
    _sqlSettingsMap.put(ANSI_PADDING, CHECK_ANSI_PADDING);
    _sqlSettingsMap.put(ANSI_WARNINGS, CHECK_ANSI_WARNINGS);
    _sqlSettingsMap.put(ARITHABORT, CHECK_ARITHABORT);
    _sqlSettingsMap.put(CONCAT_NULL_YIELDS_NULL, CHECK_CONCAT_NULL_YIELDS_NULL);
    _sqlSettingsMap.put(NUMERIC_ROUNDABORT, CHECK_NUMERIC_ROUNDABORT);
    _sqlSettingsMap.put(QUOTED_IDENTIFIER, CHECK_QUOTED_IDENTIFIER);

  }
   
  @Override
  public List<String> properties()
  {
    //returns an empty list since this is a global setting
    return _properties;
  }
  
  @Override
  public boolean validate(String setting)
  {
    return validate();
  }
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean validate()
  {
    boolean result = true;
    
    // the database settings are only checked for updates on Windows
    if (Installer.getInstallType().isUpdate() && Properties.osIsWindows())
    {
      try
      {
        // Keys are database names; each value is passed with its name to build that database's
        // schema.
        Map<String, String> bbInstances = MiscUtil.getBBInstances();
        
        for (String dbName : bbInstances.keySet())
        {
          DbSchema schema = MiscUtil.getVIDbSchema(dbName, bbInstances.get(dbName));
          
          for (String setting : DESIRED_SETTINGS.keySet()) 
          {
            checkSetting(schema, setting);
          }
        } 
      }
      catch (Exception e)
      {
        // Any exception while listing instances or building a schema stops the remaining checks
        // and is the only path that makes validate() return false. checkSetting records mismatches
        // as warnings and its own SQL failures as errors without changing the result.
        setError("bbconfig.database.bbadmin.machine.fullhostname", Strings.getString("installer.mssql.invalid.settings"));
        Installer.logger().error(e);
        result = false;
      }
    }
    
    return result;
  }
  
    
  /**
   * Runs one databasepropertyex query for setting and returns true only when the first row's value
   * equals the desired value as text; for example, desired 0 for NUMERIC_ROUNDABORT matches "0". A
   * mismatch records a warning naming the option, the actual value and the desired value, and an
   * empty result returns false with no message.
   */
  private boolean checkSetting(DbSchema schema, String setting)
  {
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rst = null;
    boolean result = false;
    try
    { 
      con = schema.getConnection();
      
      // The database name and the property name are both bound as parameters rather than
      // concatenated into the SQL.
      String sql = "SELECT databasepropertyex(?, ?) as value";
      
      stmt = con.prepareStatement(sql);
      stmt.setString(1, schema.getSchemaName());
      stmt.setString(2, _sqlSettingsMap.get(setting));
      rst = stmt.executeQuery();
      
      if (rst.next())
      {
        String value = rst.getString("value");
        Integer desiredValue = DESIRED_SETTINGS.get(setting);
        
        if (desiredValue.toString().equals(value))
        {
          result = true;
        }
        else
        {
          setWarning("bbconfig.database.bbadmin.machine.fullhostname", Strings.formatString("installer.mssql.desired.value", 
              setting, value, desiredValue));
        }
      }
    }
    catch(SQLException se)
    {
      setError("bbconfig.database.bbadmin.machine.fullhostname", Strings.getString("installer.mssql.invalid.settings"));
      Installer.logger().error(se);
    }
    finally 
    {
      // Closes the result set and the statement; a failure while closing is only logged.
      try
      {
        if (null != rst)
        {
          rst.close();
        }
        
        if (null != stmt)
        {
          stmt.close();
        }
      } 
      catch (SQLException se)
      {
        Installer.logger().error(se);
      }
    }
    return result;
  }
}
