/*
 * Script that reads installer variable serverPort, adds one, passes that value to
 * CheckFreePort._checkFirstFreePort and returns the result as decimal text, printing both numbers
 * to standard output.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import torrovia.CheckFreePort;

public class I4jScript_Internal_20 extends Script
{
  private static final long serialVersionUID = 1L;

  private Object eval(InstallerContext context, InstallAction action)
    throws Exception
  {
    CheckFreePort cfp = new CheckFreePort();
    // The value is converted to text before parsing, so a String or an Integer both work; null
    // becomes "null" and throws NumberFormatException.
    int serverPort = Integer.parseInt(context.getVariable("serverPort") + "");

    System.out.println("serverPort->" + serverPort);
    // The search starts one above the server port: 8080 gives a starting value of 8081.
    serverPort++;

    // first free port after the server port
    int firstFreePort = cfp._checkFirstFreePort(serverPort);
    System.out.println("firstFreePort->" + firstFreePort);
    return "" + firstFreePort;
  }

  protected Object evaluate(Object[] stack)
    throws Exception
  {
    return PrimitiveWrapper.wrap(eval((InstallerContext)stack[0], (InstallAction)stack[1]));
  }
}
