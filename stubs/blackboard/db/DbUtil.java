/*
 * Stand-in for the suite's database utilities (not served): version comparison, the SQL Server
 * 2005 check and the quiet closes the installer calls.
 */
package blackboard.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbUtil
{
  private DbUtil()
  {
  }

  /**
   * Compares dot-separated versions part by part, numerically; a missing part counts as 0 and
   * only the leading digits of a part count ("17-ea" is 17).
   *
   * @return less than, equal to or greater than 0, as v1 is lower, equal or higher than v2
   */
  public static int compareVersions(String v1, String v2)
  {
    String[] a = v1.trim().split("\\.");
    String[] b = v2.trim().split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++)
    {
      long x = (i < a.length) ? leadingNumber(a[i]) : 0;
      long y = (i < b.length) ? leadingNumber(b[i]) : 0;
      if (x != y)
      {
        return (x < y) ? -1 : 1;
      }
    }
    return 0;
  }

  private static long leadingNumber(String part)
  {
    int end = 0;
    while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
    {
      end++;
    }
    return (0 == end) ? 0 : Long.parseLong(part.substring(0, end));
  }

  /** @return true when the server is SQL Server 2005 (version 9) or later */
  public static boolean isSQLServer2005(Connection con)
  {
    try
    {
      return con.getMetaData().getDatabaseMajorVersion() >= 9;
    }
    catch (SQLException e)
    {
      return false;
    }
  }

  public static void closeResultSet(ResultSet rs)
  {
    try
    {
      if (null != rs)
      {
        rs.close();
      }
    }
    catch (SQLException e)
    {
      // nothing to do
    }
  }

  public static void closeStatement(Statement stmt)
  {
    try
    {
      if (null != stmt)
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      // nothing to do
    }
  }

  public static void closeConnection(Connection con)
  {
    try
    {
      if (null != con)
      {
        con.close();
      }
    }
    catch (SQLException e)
    {
      // nothing to do
    }
  }
}
