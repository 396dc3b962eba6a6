/*
 * Script that passes 11111 as the starting value to CheckFreePort._checkFirstFreePort and hands
 * back the int it returns as decimal text.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import torrovia.CheckFreePort;

public class I4jScript_Internal_21 extends Script
{
  private static final long serialVersionUID = 1L;

  private Object eval(InstallerContext context, InstallAction action)
    throws Exception
  {
    CheckFreePort cfp = new CheckFreePort();
    int firstFreePort = cfp._checkFirstFreePort(11111);
    // Concatenation turns the int into its decimal text, so 11111 becomes "11111" and the caller
    // receives a String.
    return "" + firstFreePort;
  }

  protected Object evaluate(Object[] stack)
    throws Exception
  {
    return PrimitiveWrapper.wrap(eval((InstallerContext)stack[0], (InstallAction)stack[1]));
  }
}
