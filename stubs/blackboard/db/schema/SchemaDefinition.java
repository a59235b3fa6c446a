/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables and sequences of a parsed schema.xml (and sequences file).
 */
public class SchemaDefinition
{
  private List<TableDefinition> _tableDefinitions = new ArrayList<TableDefinition>();
  private List<SequenceDefinition> _sequenceDefinitions = new ArrayList<SequenceDefinition>();

  public List<TableDefinition> getTableDefinitions()
  {
    return _tableDefinitions;
  }

  public void setTableDefinitions(List<TableDefinition> tableDefinitions)
  {
    _tableDefinitions = (null == tableDefinitions) ? new ArrayList<TableDefinition>() : tableDefinitions;
  }

  public List<SequenceDefinition> getSequenceDefinitions()
  {
    return _sequenceDefinitions;
  }

  public void setSequenceDefinitions(List<SequenceDefinition> sequenceDefinitions)
  {
    _sequenceDefinitions = (null == sequenceDefinitions) ? new ArrayList<SequenceDefinition>()
                                                         : sequenceDefinitions;
  }
}
