/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.util.List;

/**
 * An index. An unnamed one gets a name derived from its table and columns, so that the same
 * desired index always has the same name (at most 30 characters, for Oracle).
 */
public class IndexDefinition
{
  private static final int MAX_NAME_LENGTH = 30;

  private final String _indexName;
  private final String _tableName;
  private final List<String> _columnNames;
  private final boolean _unique;
  private final boolean _caseInsensitive;

  public IndexDefinition(String indexName, String tableName, List<String> columnNames, boolean unique,
      boolean nameGenerated, boolean caseInsensitive)
  {
    _tableName = tableName;
    _columnNames = columnNames;
    _unique = unique;
    _caseInsensitive = caseInsensitive;
    _indexName = (null == indexName || indexName.isEmpty()) ? generateName(tableName, columnNames) : indexName;
  }

  /** table_col1_col2_ix, or a shortened prefix and a hash of it when that is too long */
  private static String generateName(String tableName, List<String> columnNames)
  {
    String base = (tableName + "_" + String.join("_", columnNames)).toLowerCase();
    if (base.length() + 3 <= MAX_NAME_LENGTH)
    {
      return base + "_ix";
    }
    String hash = String.format("%08x", base.hashCode());
    return base.substring(0, MAX_NAME_LENGTH - hash.length() - 1) + "_" + hash;
  }

  public String getIndexName()
  {
    return _indexName;
  }

  public String getTableName()
  {
    return _tableName;
  }

  public List<String> getColumnNames()
  {
    return _columnNames;
  }

  public boolean isUnique()
  {
    return _unique;
  }

  /** On Oracle the index is built on LOWER(column). */
  public boolean isCaseInsensitive()
  {
    return _caseInsensitive;
  }
}
