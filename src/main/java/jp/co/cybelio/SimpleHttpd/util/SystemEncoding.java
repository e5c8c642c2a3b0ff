/*
 * Caches the JVM's default charset name, filled on the first get; class-level locking keeps calls
 * from several threads consistent.
 */
package jp.co.cybelio.SimpleHttpd.util;

import java.nio.charset.Charset;

public class SystemEncoding {

	private static String fSystemEncodingName = null;

	public static synchronized void setupSystemEncoding() {
		fSystemEncodingName = Charset.defaultCharset().name();
	}

	public static synchronized String getSystemEncodingName() {
		if (fSystemEncodingName == null) {
			setupSystemEncoding();
		}
		return fSystemEncodingName;
	}
}
