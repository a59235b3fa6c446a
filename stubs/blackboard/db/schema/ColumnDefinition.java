/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

/**
 * A column. Desired columns (from schema.xml) carry the schema.xml data type and no impl type;
 * columns read from the catalog carry the database's type in both.
 */
public class ColumnDefinition
{
  private final String _tableName;
  private final String _columnName;
  private final String _dataType;
  private final String _implDataType;
  private final boolean _nullable;
  private final String _defaultValue;
  private final boolean _identity;
  private final SequenceDefinition _sequence;
  private CheckValueConstraint _checkValueConstraint;

  /**
   * @param defaultValue SQL expression text; null is no default
   * @param sequence the column's Oracle sequence, or null
   */
  public ColumnDefinition(String tableName, String columnName, String dataType, String implDataType,
      boolean nullable, String defaultValue, boolean identity, SequenceDefinition sequence)
  {
    _tableName = tableName;
    _columnName = columnName;
    _dataType = dataType;
    _implDataType = implDataType;
    _nullable = nullable;
    _defaultValue = defaultValue;
    _identity = identity;
    _sequence = sequence;
  }

  public String getTableName()
  {
    return _tableName;
  }

  public String getColumnName()
  {
    return _columnName;
  }

  public String getDataType()
  {
    return _dataType;
  }

  public String getImplDataType()
  {
    return _implDataType;
  }

  public boolean isNullable()
  {
    return _nullable;
  }

  public String getDefaultValue()
  {
    return _defaultValue;
  }

  public boolean isIdentity()
  {
    return _identity;
  }

  public SequenceDefinition getSequence()
  {
    return _sequence;
  }

  public CheckValueConstraint getCheckValueConstraint()
  {
    return _checkValueConstraint;
  }

  public void setCheckValueConstraint(CheckValueConstraint checkValueConstraint)
  {
    _checkValueConstraint = checkValueConstraint;
  }
}
