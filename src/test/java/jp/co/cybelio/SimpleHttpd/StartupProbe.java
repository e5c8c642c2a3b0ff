package jp.co.cybelio.SimpleHttpd;

/**
 * Test startup program: keeps the arguments its main was given.
 */
public class StartupProbe {

	public static volatile String[] fArgs;

	public static void main(String[] args) {
		fArgs = args;
	}
}
