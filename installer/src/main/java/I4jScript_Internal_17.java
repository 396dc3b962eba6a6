/*
 * Screen script that adds one to the Integer stored in installer variable rbUm and writes it back
 * to the context, returning nothing.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_17 extends Script
{
  private static final long serialVersionUID = 1L;

  private void eval(InstallerContext context, InstallerScreen screen)
    throws Exception
  {
    // The variable must already hold an Integer: null throws NullPointerException and any other
    // type throws ClassCastException; for example 3 becomes 4.
    int i = ((Integer)context.getVariable("rbUm")).intValue();
    i++;
    context.setVariable("rbUm", new Integer(i));
  }

  protected Object evaluate(Object[] stack)
    throws Exception
  {
    eval((InstallerContext)stack[0], (InstallerScreen)stack[1]);
    return null;
  }
}
