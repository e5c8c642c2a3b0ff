/*
 * Serves a jar from PATH_TRANSLATED with the fixed archive mime type and refuses a PATH_NAME that
 * has a ".." segment. A Java Web Start client also gets an x-java-jnlp-version-id header from the
 * jar's manifest, defaulting to "1.0". Any failure sets fHttpError to 404 and returns false.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.co.cybelio.SimpleHttpd.util.Utils;

public class JarFilesHandler extends MimeTypedHandler
{
	public static String JAR_MIME_TYPE = "application/x-java-archive";
	public static String JAVA_WEB_START = "javaws-";
	public static String DEFAULT_JAR_VERSION = "1.0";

	public boolean doTransaction()
	{
		boolean r = false;
		
		try
		{
			String s = fRequest.getHeaderKeyValue( "PATH_TRANSLATED" , "./" );
			if( hasParentSegment( fRequest.getHeaderKeyValue( "PATH_NAME" , "" ) ) ) throw new Exception( "指定されたパスが見つかりません。: " + s );
			File f = new File( s );
			// A missing file gives length 0 here, and the open that follows then fails with 404.
			fResponse.setContentLength( f.length() );
			DataInputStream finp = new DataInputStream( new FileInputStream(s) );
			try
			{
      fResponse.setStandardHeader();
			fResponse.setHeaderKeyValue( "Last-Modified" , Utils.getLastModifiedString( f ) );
			fResponse.setMimeString( JAR_MIME_TYPE );
			String ue = fRequest.getHeaderKeyValue( "USER_AGENT" , "" );
			// USER_AGENT is the resolver's key for User-Agent, matched here by a case-insensitive
			// "javaws-" prefix.
			if( ue.toLowerCase().startsWith( JAVA_WEB_START ) )
			{
				String jarVersion = SimpleHttpdGlobals.getJarManifestPackageVersion( f , DEFAULT_JAR_VERSION );
				fResponse.setHeaderKeyValue( "x-java-jnlp-version-id" , jarVersion );
			}
      if( fResponse.sendHeader() && fResponse.sendContent( finp ) ) r = true;
			}
			finally
			{
				finp.close();
			}
		}
		catch(Exception e)
		{
			SimpleHttpd.debugOutput( e );
			fResponse.fHttpError = 404;
		}
		
		return r;
	}
	
	public boolean readMySelf()
	{
		return false;
	}

	/**
	 * Splits on either slash and compares whole trimmed segments, so "a/../b" and "a\..\b" match
	 * but "a..b" does not.
	 */
	private static boolean hasParentSegment( String name )
	{
		String[] parts = name.replace( '\\' , '/' ).split( "/" );
		for( int i = 0 ;i < parts.length ;i ++ )
		{
			if( parts[i].trim().equals( ".." ) ) return true;
		}
		return false;
	}
}
