/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: columns, primary key, unique and foreign keys, and indexes. The lists are never null.
 */
public class TableDefinition
{
  private final String _tableName;
  private List<ColumnDefinition> _columnDefinitions = new ArrayList<ColumnDefinition>();
  private PrimaryKeyConstraint _primaryKeyConstraint;
  private List<ForeignKeyConstraint> _foreignKeyConstraints = new ArrayList<ForeignKeyConstraint>();
  private List<UniqueConstraint> _uniqueConstraints = new ArrayList<UniqueConstraint>();
  private List<IndexDefinition> _indexDefinitions = new ArrayList<IndexDefinition>();

  public TableDefinition(String tableName)
  {
    _tableName = tableName;
  }

  public String getTableName()
  {
    return _tableName;
  }

  public List<ColumnDefinition> getColumnDefinitions()
  {
    return _columnDefinitions;
  }

  public void setColumnDefinitions(List<ColumnDefinition> columnDefinitions)
  {
    _columnDefinitions = (null == columnDefinitions) ? new ArrayList<ColumnDefinition>() : columnDefinitions;
  }

  /** @return the column of that name, ignoring case, or null */
  public ColumnDefinition getColumnDefinition(String columnName)
  {
    for (ColumnDefinition col : _columnDefinitions)
    {
      if (col.getColumnName().equalsIgnoreCase(columnName))
      {
        return col;
      }
    }
    return null;
  }

  public PrimaryKeyConstraint getPrimaryKeyConstraint()
  {
    return _primaryKeyConstraint;
  }

  public void setPrimaryKeyConstraint(PrimaryKeyConstraint primaryKeyConstraint)
  {
    _primaryKeyConstraint = primaryKeyConstraint;
  }

  public List<ForeignKeyConstraint> getForeignKeyConstraints()
  {
    return _foreignKeyConstraints;
  }

  public void setForeignKeyConstraints(List<ForeignKeyConstraint> foreignKeyConstraints)
  {
    _foreignKeyConstraints = (null == foreignKeyConstraints) ? new ArrayList<ForeignKeyConstraint>()
                                                             : foreignKeyConstraints;
  }

  public List<UniqueConstraint> getUniqueConstraints()
  {
    return _uniqueConstraints;
  }

  public void setUniqueConstraints(List<UniqueConstraint> uniqueConstraints)
  {
    _uniqueConstraints = (null == uniqueConstraints) ? new ArrayList<UniqueConstraint>() : uniqueConstraints;
  }

  public List<IndexDefinition> getIndexDefinitions()
  {
    return _indexDefinitions;
  }

  public void setIndexDefinitions(List<IndexDefinition> indexDefinitions)
  {
    _indexDefinitions = (null == indexDefinitions) ? new ArrayList<IndexDefinition>() : indexDefinitions;
  }
}
