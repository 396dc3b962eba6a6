/*
 * An unchecked exception that carries only a text message.
 */
package torrovia.client;

public class AnalyzerException extends RuntimeException
{
  public AnalyzerException(String message)
  {
    super(message);
  }
}
