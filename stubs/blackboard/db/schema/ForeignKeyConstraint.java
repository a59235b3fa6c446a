/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.List;

/**
 * A foreign key. With no referenced columns it references the primary key of the referenced table.
 */
public class ForeignKeyConstraint extends Constraint
{
  /** What a delete of the referenced row does; the names are schema.xml's on-delete values, upper-cased. */
  public enum OnDelete
  {
    NONE, CASCADE, SET_NULL
  }

  private final List<String> _referencedColumnNames;
  private final OnDelete _onDelete;
  private String _referencedTableName;

  public ForeignKeyConstraint(String constraintName, String tableName, List<String> columnNames,
      List<String> referencedColumnNames, boolean nameGenerated, OnDelete onDelete)
  {
    super(constraintName, tableName, columnNames, nameGenerated);
    _referencedColumnNames = referencedColumnNames;
    _onDelete = (null == onDelete) ? OnDelete.NONE : onDelete;
  }

  public List<String> getReferencedColumnNames()
  {
    return _referencedColumnNames;
  }

  public OnDelete getOnDelete()
  {
    return _onDelete;
  }

  public String getReferencedTableName()
  {
    return _referencedTableName;
  }

  public void setReferencedTableName(String referencedTableName)
  {
    _referencedTableName = referencedTableName;
  }
}
