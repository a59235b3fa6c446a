package blackboard.installer.hook;

/**
 * Thrown by an installer hook that fails; the installer then stops the run with its failure
 * message.
 */
public class HookException extends Exception
{
  public HookException()
  {
    super();
  }

  public HookException(String message)
  {
    super(message);
  }

  public HookException(Throwable cause)
  {
    super(cause);
  }

  public HookException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
