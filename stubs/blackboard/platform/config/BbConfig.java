/*
 * Stand-in for the suite's platform configuration (not served): the charset the installer's log
 * file is written in.
 */
package blackboard.platform.config;

public class BbConfig
{
  public static final String ENCODING = "UTF-8";
}
