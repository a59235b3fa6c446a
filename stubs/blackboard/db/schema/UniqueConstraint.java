/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.List;

/**
 * A unique constraint.
 */
public class UniqueConstraint extends Constraint
{
  public UniqueConstraint(String constraintName, String tableName, List<String> columnNames, boolean nameGenerated)
  {
    super(constraintName, tableName, columnNames, nameGenerated);
  }
}
