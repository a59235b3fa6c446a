/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A check constraint limiting one column to a list of accepted values: col IN ('v1', 'v2').
 */
public class CheckValueConstraint extends Constraint
{
  private final String _columnName;
  private List<String> _acceptedValues = new ArrayList<String>();

  public CheckValueConstraint(String constraintName, String tableName, String columnName, boolean nameGenerated)
  {
    super(constraintName, tableName, new ArrayList<String>(List.of(columnName)), nameGenerated);
    _columnName = columnName;
  }

  public String getColumnName()
  {
    return _columnName;
  }

  public List<String> getAcceptedValues()
  {
    return _acceptedValues;
  }

  public void setAcceptedValues(List<String> acceptedValues)
  {
    _acceptedValues = (null == acceptedValues) ? new ArrayList<String>() : acceptedValues;
  }
}
