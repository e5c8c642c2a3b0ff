package jp.co.cybelio.SimpleHttpd;

import java.net.URLDecoder;

import jp.co.cybelio.SimpleHttpd.util.SystemEncoding;

public class SimpleURLDecoder
{
	/**
	 * Decodes %XX and '+' in the system encoding.
	 */
	public static String decode( String s ) throws Exception
	{
		return URLDecoder.decode( s , SystemEncoding.getSystemEncodingName() );
	}
}
