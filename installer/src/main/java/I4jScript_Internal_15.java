/*
 * Condition script that answers with the boolean installer variable
 * sys.confirmedUpdateInstallation, read from the shared installer context.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_15 extends Script
{
  private static final long serialVersionUID = 1L;

  private boolean eval(InstallerContext context, InstallAction action)
    throws Exception
  {
    return context.getBooleanVariable("sys.confirmedUpdateInstallation");
  }

  protected Object evaluate(Object[] stack)
    throws Exception
  {
    // The stack holds the context first and the action second; the action is not used, and the
    // boolean result is boxed for the caller.
    return PrimitiveWrapper.wrap(eval((InstallerContext)stack[0], (InstallAction)stack[1]));
  }
}
