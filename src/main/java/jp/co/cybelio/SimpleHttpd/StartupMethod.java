/*
 * Runs a reflected method on its own thread and hands it a String array parsed from one parameter
 * string. The constructor splits the string into tokens on spaces, keeping quoted text together
 * with the quotes removed. run() then invokes the method with a null receiver and logs any failure
 * instead of propagating it.
 */
package jp.co.cybelio.SimpleHttpd;

import java.lang.reflect.Method;
import java.util.Vector;

public class StartupMethod extends Thread
{

	public StartupMethod(Method method, String parameter)
	{
		fMethod = method;
		fParamString = parameter;
		setupParam();
	}

	/**
	 * Only a space character ends a token, so tabs stay inside tokens. Text after an unclosed
	 * quote is kept as the last token with its opening quote still present.
	 */
	protected void setupParam()
	{
		boolean quote = false;
		String param = "";
		char ch = 0;
		char quoteChar = ' ';

		String _param = fParamString.trim();
		int length = _param.length();

		fVector = new Vector();

		for (int i = 0; i < length; i++) {
			ch = _param.charAt(i);
			if (quote == true) {
				param = param + ch;
				if (ch == quoteChar) {
					int l = param.length();
					if (l >= 2) {
						// strip the opening and closing quotes
						int q = param.indexOf(quoteChar);
						// A quote can open mid-token: for input ab"c d" the collected param is
						// ab"c d", the first quote is at index 2, and the token becomes abc d.
						param = param.substring(0, q) + param.substring(q + 1, l - 1);
						fVector.addElement(param);
						param = "";
					}
					quote = false;
				}
			}
			else {
				if (ch == '\"') {
					quote = true;
					quoteChar = ch;
					param = param + ch;
				}
				else if (ch == '\'') {
					quote = true;
					quoteChar = ch;
					param = param + ch;
				}
				else if (ch == ' ') {
					if (param.equals("") == false) {
						fVector.addElement(param);
						param = "";
					}
				}
				else
					param = param + ch;
			}
		}
		if (param.equals("") == false) {
			fVector.addElement(param);
			param = "";
		}
		length = fVector.size();
		fParam = new String[length];
		for (int i = 0; i < length; i++)
			fParam[i] = (String)fVector.elementAt(i);
	}

	public void run()
	{
		try {
			SimpleHttpd.debugOutput("Try invoking method : " +
			fMethod.getDeclaringClass().getName() + "." + fMethod.getName() + "()");
			// The array is wrapped in an Object[] so that it is passed as the single String[]
			// argument rather than spread into separate arguments.
			fMethod.invoke(null,new Object[]{fParam});
		}
		catch (Throwable th) {
			SimpleHttpd.debugOutput(th);
			SimpleHttpd.debugOutput("Could not invoke " + fMethod.getDeclaringClass().getName() +
			"." + fMethod.getName());
		}
	}

	protected Method fMethod;
	protected String fParamString;
	protected String[] fParam;
	protected Vector fVector;
}
