package blackboard.installer.db.datatemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains table info for the data template
 *
 */
public class DataTemplate
{
  private String _tableName;
  private List<String> _columnNames;
  private List<String> _keyColumnNames;
  private List<String> _updateColumnNames;
  private boolean _insertViaProc;
  private boolean  _readonly;
  /**
   * Built by getColumnPosition on the first lookup and null until then.
   */
  private Map<String, Integer> _columnPositionMap;

  /**
   * Create a new instance of data template.  This data template
   * contains table name and column names, i.e.: column order as defined
   * in the data template file header
   * 
   * @param tableName
   * @param insertViaStoredProcedure
   * @param readonly
   */
  public DataTemplate(String tableName, boolean insertViaStoredProcedure, boolean readonly)
  {
    _tableName = tableName;
    _columnNames = new ArrayList<String>();
    _keyColumnNames = new ArrayList<String>();
    _updateColumnNames = new ArrayList<String>();
    _columnPositionMap = null;
    _insertViaProc = insertViaStoredProcedure;
    _readonly = readonly;
  }

  /**
   * Get table name
   * 
   * @return
   */
  public String getTableName()
  {
    return _tableName;
  }

  /**
   * Get whether to use stored procedure to insert data into the table
   * 
   * @return
   */
  public boolean getInsertViaStoredProcedure()
  {
    return _insertViaProc;
  }

  /**
   * Get whether the table is readonly - meaning that once the data is there,
   * we don't update it.
   * 
   * @return
   */
  public boolean isReadonly()
  {
    return _readonly;
  }

  /**
   * Get column names for the table
   * 
   * @return
   */
  public List<String> getColumnNames()
  {
    // This is the live list, not a copy. The updater fills it by adding header names to it
    // directly.
    return _columnNames;
  }

  /**
   * Get key column names for the table (used to determine whether the data row
   * needs to be inserted or updated)
   * 
   * @return
   */
  public List<String> getKeyColumnNames()
  {
    return _keyColumnNames;
  }

  /**
   * Get update column names for the table (used to update the data)
   * 
   * @return
   */
  public List<String> getUpdateColumnNames()
  {
    return _updateColumnNames;
  }
  
  /**
   * Determines the position of a column name
   * @param columnName case insensitive column name
   * @return returns column position or -1 if column name was not found
   */
  public int getColumnPosition(String columnName)
  {
    // Lowercased to match the header names, which the updater lowercases when it reads them. A
    // null name throws NullPointerException.
    columnName = columnName.toLowerCase();
    int val = -1; // This indicates that the column wasn't found
    
    // The map is built only once. Names added to the column list after the first lookup are never
    // found. If a name is duplicated, the last position wins. For example, header "pk1\ttitle"
    // gives pk1 -> 0 and title -> 1.
    if (null == _columnPositionMap) 
    {
      Map<String, Integer> colMap = new HashMap<String,Integer>();
      
      for (int i = 0; i < _columnNames.size(); i++)
      {
        colMap.put(_columnNames.get(i), Integer.valueOf(i));  
      }
      
      _columnPositionMap = colMap;
    }
    
    Integer positionFromMap = _columnPositionMap.get(columnName);
    if (null != positionFromMap) 
      val = positionFromMap.intValue();
       
    return val;
  }

}
