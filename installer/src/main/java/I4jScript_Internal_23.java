/*
 * Condition script that returns true when the Windows environment variables show a 64-bit system,
 * that is when either PROCESSOR_ARCHITECTURE or PROCESSOR_ARCHITEW6432 ends in 64.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_23 extends Script
{
  private static final long serialVersionUID = 1L;

  private boolean eval(InstallerContext context, InstallAction action)
    throws Exception
  {
    // PROCESSOR_ARCHITECTURE must be set, because when it is absent getenv returns null and
    // endsWith throws NullPointerException; the second variable may be absent.
    String architecture = System.getenv("PROCESSOR_ARCHITECTURE");
    String architectureW6432 = System.getenv("PROCESSOR_ARCHITEW6432");

    // PROCESSOR_ARCHITEW6432 is set for a 32-bit process on 64-bit Windows
    String bits = (architecture.endsWith("64")) || ((architectureW6432 != null) && (architectureW6432.endsWith("64"))) ? "64" : "32";
    // Examples: AMD64 gives 64 and true; x86 with W6432 set to AMD64 gives 64 and true; x86 alone
    // gives 32 and false.
    return bits.equals("64");
  }

  protected Object evaluate(Object[] stack)
    throws Exception
  {
    return PrimitiveWrapper.wrap(eval((InstallerContext)stack[0], (InstallAction)stack[1]));
  }
}
