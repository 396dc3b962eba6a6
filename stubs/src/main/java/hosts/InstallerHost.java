package hosts;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;

/**
 * Stand-in for the install4j installer, a host program that is not here: it does the installer's
 * part for one script. Usage: {@code InstallerHost <script class> [name=value ...]}: it creates
 * the script, gives it a context holding the variables (numbers as Integer), calls evaluate with
 * that context and no action or screen, and prints the result and the variables afterwards.
 */
public class InstallerHost implements InstallerContext
{
	public final Map<String, Object> variables = new TreeMap<String, Object>();

	public Object getVariable(String name)
	{
		return variables.get(name);
	}

	public void setVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	public boolean getBooleanVariable(String name)
	{
		return Boolean.parseBoolean(String.valueOf(variables.get(name)));
	}

	/** Evaluates the script as the installer does. */
	public Object evaluate(String scriptClass) throws Exception
	{
		Script script = (Script) Class.forName(scriptClass).getDeclaredConstructor().newInstance();
		Method evaluate = Script.class.getDeclaredMethod("evaluate", Object[].class);
		evaluate.setAccessible(true);
		return evaluate.invoke(script, new Object[] {new Object[] {this, null}});
	}

	public static void main(String[] args) throws Exception
	{
		InstallerHost host = new InstallerHost();
		for (int i = 1; i < args.length; i++)
		{
			String[] nv = args[i].split("=", 2);
			host.setVariable(nv[0], nv[1].matches("-?\\d+") ? (Object) Integer.valueOf(nv[1]) : nv[1]);
		}
		System.out.println("result=" + host.evaluate(args[0]));
		for (Map.Entry<String, Object> e : host.variables.entrySet())
			System.out.println(e.getKey() + "=" + e.getValue());
	}
}
