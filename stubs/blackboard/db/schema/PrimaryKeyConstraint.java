/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.List;

/**
 * A primary key.
 */
public class PrimaryKeyConstraint extends Constraint
{
  public PrimaryKeyConstraint(String constraintName, String tableName, List<String> columnNames, boolean nameGenerated)
  {
    super(constraintName, tableName, columnNames, nameGenerated);
  }
}
