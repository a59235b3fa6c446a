/*
 * Stand-in for the suite's string utilities (not served): the members the installer calls.
 */
package blackboard.util;

public class StringUtil
{
  /** @return true for null or "" */
  public static boolean isEmpty(String s)
  {
    return null == s || s.length() == 0;
  }

  /** @return true when both are null or equal */
  public static boolean isEqual(String a, String b)
  {
    return (null == a) ? null == b : a.equals(b);
  }
}
