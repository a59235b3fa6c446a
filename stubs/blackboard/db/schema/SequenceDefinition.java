/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import org.w3c.dom.Element;

/**
 * An (Oracle) sequence and its cache size. A null, empty or non-positive cache means NOCACHE.
 */
public class SequenceDefinition
{
  private final String _sequenceName;
  private final String _sequenceCache;

  public SequenceDefinition(String sequenceName, String sequenceCache)
  {
    _sequenceName = sequenceName;
    _sequenceCache = sequenceCache;
  }

  /**
   * @param columnElement the schema.xml column element (not read: the name follows the table)
   * @return table_seq for an identity column, null (no sequence) otherwise
   */
  public static String getSequenceNameFor(Element columnElement, String tableName, boolean isIdentity)
  {
    return isIdentity ? tableName + "_seq" : null;
  }

  public String getSequenceName()
  {
    return _sequenceName;
  }

  public String getSequenceCache()
  {
    return _sequenceCache;
  }
}
