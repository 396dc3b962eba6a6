/*
 * Condition script that returns true only when the installer runs on macOS, taking the answer from
 * the platform check in Util.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_25 extends Script
{
  private static final long serialVersionUID = 1L;

  private boolean eval(InstallerContext context, InstallAction action)
    throws Exception
  {
    return Util.isMacOS();
  }

  protected Object evaluate(Object[] stack)
    throws Exception
  {
    // The stack holds the context first and the action second; the check uses neither of them.
    return PrimitiveWrapper.wrap(eval((InstallerContext)stack[0], (InstallAction)stack[1]));
  }
}
