/*
 * Stand-in for the suite's licence library (not served): one licensed component.
 */
package blackboard.platform;

public interface License
{
  String getComponent();

  boolean isExpired();
}
