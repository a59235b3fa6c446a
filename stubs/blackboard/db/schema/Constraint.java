/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.Arrays;
import java.util.List;

/**
 * A table constraint on an ordered list of columns. When its name is generated, the DDL lets the
 * database name it.
 */
public abstract class Constraint
{
  private final String _constraintName;
  private final String _tableName;
  private final List<String> _columnNames;
  private final boolean _nameGenerated;
  private DbSchema.DatabaseType[] _availability;

  protected Constraint(String constraintName, String tableName, List<String> columnNames, boolean nameGenerated)
  {
    _constraintName = constraintName;
    _tableName = tableName;
    _columnNames = columnNames;
    _nameGenerated = nameGenerated;
  }

  public String getConstraintName()
  {
    return _constraintName;
  }

  public String getTableName()
  {
    return _tableName;
  }

  public List<String> getColumnNames()
  {
    return _columnNames;
  }

  public boolean isNameGenerated()
  {
    return _nameGenerated;
  }

  /** @param types the database types the constraint is used on */
  public void setAvailability(DbSchema.DatabaseType... types)
  {
    _availability = types;
  }

  /** @return true when no availability was set, or the type is in it */
  public boolean isAvailable(DbSchema.DatabaseType type)
  {
    return null == _availability || Arrays.asList(_availability).contains(type);
  }
}
