/*
 * Stand-in for the suite's checked initialization exception (not served).
 */
package blackboard.base;

public class InitializationException extends Exception
{
  public InitializationException(String message)
  {
    super(message);
  }

  public InitializationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
