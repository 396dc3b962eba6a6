/*
 * Condition script that makes sure the directory /var/lock exists, creating it when it is absent,
 * and then reports true in every case.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_14 extends Script
{
  private static final long serialVersionUID = 1L;

  private boolean eval(InstallerContext context, InstallAction action)
    throws Exception
  {
    File file = new File("/var/lock");
    if (!file.exists())
      file.mkdir();
    return true;
  }

  protected Object evaluate(Object[] stack)
    throws Exception
  {
    // The stack must hold the context first and the action second, or the casts throw
    // ClassCastException; the boolean is boxed for the caller.
    return PrimitiveWrapper.wrap(eval((InstallerContext)stack[0], (InstallAction)stack[1]));
  }
}
