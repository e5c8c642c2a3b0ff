/*
 * Parses one HTTP request header from an input stream into Properties tables. doResolve reads
 * bytes until an empty line, then runs setHeaderCollection, setMimeString, setClientParameters and
 * setCookieCollection in that order, because each step uses fields or entries that the step before
 * it filled. The request line yields the method, path, query and a PATH_TRANSLATED file path
 * mapped through the directory table. The file extension picks a mime type, and the query and
 * Cookie strings are split into pairs. setFormParameters runs separately and reads the data
 * buffer.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Properties;

import jp.co.cybelio.SimpleHttpd.io.MemoryBuffer;

public class HttpResolver
{
	public static String fVersion = "8.0";
	
	public static String fRevision = ".00";

	protected InputStream fInputStream;
	protected DataInputStream fDataInputStream;
	protected Properties fDirectoryTable;
	protected Properties fMimeTable;
	
	protected MemoryBuffer fRequestBuffer;
	protected MemoryBuffer fHeaderBuffer;
	protected MemoryBuffer fDataBuffer;
	protected Properties fHeaderCollection;
	protected Properties fQueryString;
	protected Properties fForm;
	protected Properties fCookieCollection;
	protected String fMimeString;
	protected String fTargetMimeString;
	protected String fContentType;
	
	/**
	 * fTargetDirectory starts as "/", so a path with no subdirectory, such as "/a.html", looks up
	 * the root entry of the directory table.
	 */
	protected String fMethod= "" , fPathInfo = "" , fQueryStr = "" , fProtocol = "" , fPathName = "" , fTargetDirectory = "/" , fPathTranslated = "";
	
// Settings
	protected String fDefaultWebDocument = "";
	
// Constants

	public static int MAX_STREAM_LEN = 2048;
	public static int MAX_CONTENT_LEN = 1048576;
	public static String DEFAULT_CONTENT_TYPE = "APPLICATION/X-WWW-FORM-URLENCODED";

	/**
	 * dir maps lower-case first path segments, plus a "/" root entry, to base directories; mime
	 * maps extensions with their dot, such as ".html", to mime types.
	 */
	public HttpResolver( InputStream in , Properties dir , Properties mime )
	{
		fInputStream = in;
		fDirectoryTable = dir;
		fMimeTable = mime;
		fTargetMimeString = "text/plain";
		fContentType = DEFAULT_CONTENT_TYPE;
	}
	
	public void setDefaultWebDocument( String s )
	{
		fDefaultWebDocument = s;
	}

	/**
	 * Returns true only when a header ending in an empty line was read and parsed; end of stream,
	 * MAX_STREAM_LEN bytes with no empty line, or an exception leaves it false.
	 */
	public boolean doResolve()
	{
		boolean r = false;

		SimpleHttpd.debugOutput( "Enter to HttpResolver.doResolve." );

		{
			try
			{
				fRequestBuffer = new MemoryBuffer();
				fHeaderBuffer = new MemoryBuffer();
				fDataBuffer = new MemoryBuffer();
				fHeaderCollection = new Properties();
				fQueryString = new Properties();
				fForm = new Properties();
				fCookieCollection = new Properties();

				fDataInputStream = new DataInputStream( fInputStream );
				boolean lf = false;
				int pos = 0;
				// Reads byte by byte until an empty line ends the request header; a header of
				// MAX_STREAM_LEN bytes without one is not resolved
				readLoop:
				while( pos < MAX_STREAM_LEN ) 
				{
					int len = 1;
					byte[] rbuf = null;
					fRequestBuffer.setLength( pos + len );
					rbuf = fRequestBuffer.getBuffer();
					int n = fDataInputStream.read( rbuf , pos , len );
					if( n <= 0 ) break;
					while( len-- > 0 )
					{
						byte c = rbuf[pos++];
						// A '\n' right after another '\n' ends the header: "GET /
						// HTTP/1.0\r\n\r\n" leaves "GET / HTTP/1.0\n" in fHeaderBuffer, and the
						// second newline is not stored.
						if( c == '\n' )
						{
							if( lf )
							{
								setHeaderCollection();
								setMimeString();
								setClientParameters();
								setCookieCollection();
								r = true;
								break readLoop;
							}
							else
							{
								fHeaderBuffer.setLength( fHeaderBuffer.length() + 1 );
								byte[] hbuf = fHeaderBuffer.getBuffer();
								hbuf[fHeaderBuffer.length()-1] = c;
								lf = true;
							}
						}
						else
						{
							// Carriage returns are dropped and leave lf unchanged, so both
							// "\r\n\r\n" and "\n\n" end the header.
							if( c == '\r' ) ;
							else
							{
								fHeaderBuffer.setLength( fHeaderBuffer.length() + 1 );
								byte[] hbuf = fHeaderBuffer.getBuffer();
								hbuf[fHeaderBuffer.length()-1] = c;
								lf = false;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				boolean f = true;
				if( e instanceof InterruptedIOException )
				{
					InterruptedIOException ioe = (InterruptedIOException)e;
					// A timeout whose message is "Read timed out", in any case, is not logged;
					// every other exception is.
					if( ioe.getMessage().equalsIgnoreCase( "Read timed out" ) ) f = false;
				}
				if( f )
				{
  				SimpleHttpd.debugOutput( "Exception at HttpResolver :" );
  				SimpleHttpd.debugOutput( e );
				}
			}
		}

		SimpleHttpd.debugOutput( "Leave from HttpResolver.doResolve." );
		return r;
	}
		
	/**
	 * Cuts fHeaderBuffer at each '\n'; every line there ends in one, because doResolve stores each
	 * newline it keeps.
	 */
	protected void setHeaderCollection()
	{
		int len = fHeaderBuffer.length();
		byte[] buf = fHeaderBuffer.getBuffer();
		String pathname = "";
		int c = 0;
		int p = 0;
		int ln = 0;
		while( len-- > 0 )
		{
			if( buf[c] == '\n' )
			{
			// The catch below is empty, so a line that throws stores none of its keys. For
			// example, when neither the first segment nor "/" is in the directory table, replace
			// hits null and all seven request-line keys stay unset.
			try
			{
        String s = new String( buf , p , c - p , "ISO8859_1" ).trim();
        if( ln == 0 )
				{
					fMethod = "";
					fPathInfo = "";
					fQueryStr = "";
					fProtocol = "";
					fPathName = "";
					pathname = "";
					// The request line splits at its first and last spaces, so "GET
					// /docs/a.html?x=1 HTTP/1.0" gives method GET, protocol HTTP/1.0 and path
					// "/docs/a.html?x=1", even if the path itself holds spaces.
					int i = s.indexOf( ' ' );
					if( i > 0 )
					{
						fMethod = s.substring( 0 , i ).toUpperCase();
						fMethod = SimpleURLDecoder.decode( fMethod );
						s = s.substring( i + 1 ).trim();

						i = s.lastIndexOf( ' ' );
						if( i > 0 )
						{
							fPathInfo = s.substring( 0 , i ).trim();
							
							if( fPathInfo.equals( "" ) ) fPathInfo = "/";
							
							s = s.substring( i + 1 ).trim();
                            fProtocol  = s;
							fProtocol = SimpleURLDecoder.decode( fProtocol );

							// Text after the first '?' becomes QUERY_STRING ("x=1" here); the path
							// is URL-decoded only after this split, so an encoded '?' stays in the
							// path.
							i = fPathInfo.indexOf( '?' );
							if( i >= 0 )
							{
								if( i + 1 < fPathInfo.length() )
									fQueryStr = fPathInfo.substring( i + 1 );
								fPathInfo = fPathInfo.substring( 0 , i );
							}
                            fPathInfo = SimpleURLDecoder.decode( fPathInfo );
							
							// With fDefaultWebDocument "index.html", "/docs/" becomes
							// "/docs/index.html".
							if( fPathInfo.endsWith( "/" ) ) fPathInfo += fDefaultWebDocument;
							
							fPathName = fPathInfo;
							if( fPathName.startsWith( "/" ) ) fPathName = fPathName.substring( 1 );
							
                            pathname = fPathName;
							// "docs/a.html" gives directory key "docs" and name "a.html"; if the
							// table has no "docs" entry, the "/" entry is used and the name
							// reverts to the whole "docs/a.html".
							i = fPathName.indexOf( '/' );
							if( i >= 0 )
							{
								fTargetDirectory = fPathName.substring( 0 , i );
								fPathName = fPathName.substring( i + 1 );	
							}
							
							fTargetDirectory = fDirectoryTable.getProperty( fTargetDirectory.toLowerCase() );
							if( !( fTargetDirectory instanceof String ) )
							{
								fTargetDirectory = fDirectoryTable.getProperty( "/" );
								fPathName =  pathname;
							}
							// If "docs" maps to C:\web, backslashes become slashes and a trailing
							// slash is added, so PATH_TRANSLATED is "C:/web/a.html".
							fTargetDirectory = fTargetDirectory.replace( '\\' , '/' );
							if( !fTargetDirectory.endsWith( "/" ) ) fTargetDirectory += "/";
							fPathTranslated = fTargetDirectory + fPathName;
						}
					}
					
					fHeaderCollection.put( "REQUEST_METHOD" , fMethod );
					SimpleHttpd.debugOutput( "RequestHeader :REQUEST_METHOD=" + fMethod );
        	
					fHeaderCollection.put( "SERVER_PROTOCOL" , fProtocol );
					SimpleHttpd.debugOutput( "RequestHeader :SERVER_PROTOCOL=" + fProtocol );
					
					fHeaderCollection.put( "QUERY_STRING" , fQueryStr );
					SimpleHttpd.debugOutput( "RequestHeader :QUERY_STRING=" + fQueryStr );
					
					fHeaderCollection.put( "PATH_INFO" , fPathInfo );
					SimpleHttpd.debugOutput( "RequestHeader :PATH_INFO=" + fPathInfo );
					
					fHeaderCollection.put( "PATH_NAME" , fPathName );
					SimpleHttpd.debugOutput( "RequestHeader :PATH_NAME=" + fPathName );
					
					fHeaderCollection.put( "TARGET_DIRECTORY" , fTargetDirectory );
					SimpleHttpd.debugOutput( "RequestHeader :TARGET_DIRECTORY=" + fTargetDirectory );
					
					fHeaderCollection.put( "PATH_TRANSLATED" , fPathTranslated );
					SimpleHttpd.debugOutput( "RequestHeader :PATH_TRANSLATED=" + fPathTranslated );
        }
        else
				{
					// Other lines become upper-case keys with '-' turned to '_', so "User-Agent:
					// x" is stored under USER_AGENT; a later duplicate replaces the earlier value.
					int i = s.indexOf( ':' );
					if( i > 0 )
					{
						String key = s.substring( 0 , i ).trim().toUpperCase().replace( '-' , '_' );
						String val = "";
						if( i + 1 < s.length() ) val = s.substring( i + 1 ).trim();
						fHeaderCollection.put( key , val );
						SimpleHttpd.debugOutput( "RequestHeader :" + key + "=" + val );
          }
				}
			}
			catch( Exception e )
			{
			}
				p = c + 1;
				ln ++;
			}
			c ++;
		}
	}

	/**
	 * The extension is the text from PATH_INFO's last '.', dot included, lower-cased:
	 * "/docs/A.HTML" looks up ".html", while "/v1.2/readme" looks up ".2/readme". An unknown
	 * extension gives "text/plain", and a path with no dot leaves fTargetMimeString unchanged.
	 */
	protected void setMimeString()
	{
		fMimeString = "";
		String s = fHeaderCollection.getProperty( "PATH_INFO" , "" );
		if( s.length() > 0 )
		{
			int i = s.lastIndexOf( '.' );
			if( i >= 0 )
			{
				fMimeString = s.substring( i ).trim().toLowerCase();
				fTargetMimeString = fMimeTable.getProperty( fMimeString , "text/plain" );
			}
		}

		fContentType = fHeaderCollection.getProperty( "CONTENT_TYPE" , DEFAULT_CONTENT_TYPE );
	}

	protected void setClientParameters()
	{
		SimpleHttpd.debugOutput( "QueryString Parameters :" );
		parameterStringToProperties( fQueryStr , '&' , fQueryString , true );
	}

	/**
	 * Only a POST fills fForm, from fDataBuffer's whole array read as ISO8859_1; trim drops edge
	 * characters up to space, zero bytes included, before the '&' split with decoding.
	 */
	public void setFormParameters()
	{
		if( fMethod.equals( "POST" ) )
		{
		try
		{
			String s = new String( fDataBuffer.getBuffer() , "ISO8859_1" ).trim();
      SimpleHttpd.debugOutput( "Form Parameters :" );
			parameterStringToProperties( s , '&' , fForm );
		}
		catch(Exception e)
		{
			SimpleHttpd.debugOutput( e );
		}
		}
	}

	/**
	 * Cookie pairs split on ';' without decoding: "id=5; lang=ja" gives id=5 and lang=ja, because
	 * the leading space sits in the key, which is trimmed.
	 */
	protected void setCookieCollection()
	{
		String s = fHeaderCollection.getProperty( "COOKIE" , "" );
		parameterStringToProperties( s , ';' , fCookieCollection , false );
	}

	protected void parameterStringToProperties( String str , char c , Properties p )
	{
		parameterStringToProperties( str , c , p , true );
	}

	/**
	 * Pieces without '=' are skipped, the value keeps any further '=' and is not trimmed, and a
	 * pair whose key ends up empty is dropped. For example, "a=1&b&=3&c=x=y" gives a=1 and c=x=y,
	 * and a later duplicate key overwrites the earlier one.
	 */
	protected void parameterStringToProperties( String str , char c , Properties p , boolean decode )
	{
		String s = str;
		while( s.length() > 0 )
		{
			int i = s.indexOf( c );
			String t;
			if( i >= 0 )
			{
				t = s.substring( 0 , i );
				s = s.substring( t.length() + 1 );
			}
			else
			{
				t = s;
				s = "";
			}
			
			i = t.indexOf( '=' );
			if( i >= 0 )
			{
				String k = t.substring( 0 , i ).trim();
				String v = t.substring( i + 1 );
				// Decoding runs after the split, so an encoded separator inside a value stays part
				// of that value.
				if( decode )
				{
					try
					{
						k = SimpleURLDecoder.decode( k );
						v = SimpleURLDecoder.decode( v );
					}
					catch(Exception e)
					{
						SimpleHttpd.debugOutput( e );
						// A pair that fails to decode is dropped by emptying its key.
						k = "";
						v = "";
					}
				}
				if( k.length() > 0 )
				{
					p.put( k , v );
					SimpleHttpd.debugOutput( k + "=" + v );
				}
			}
		}
	}
	
	public Properties getHeaderCollection()
	{
		return fHeaderCollection;
	}

	public Properties getQueryString()
	{
		return fQueryString;
	}		
	
	public Properties getForm()
	{
		return fForm;
	}		
	
	public Properties getCookieCollection()
	{
		return fCookieCollection;
	}		
	
	public String getHeaderValue( String s )
	{
		return fHeaderCollection.getProperty( s , "" );
	}
	
	public MemoryBuffer getHeaderBuffer()
	{
		return fHeaderBuffer;
	}

	public MemoryBuffer getDataBuffer()
	{
		return fDataBuffer;
	}
	
	public String getMimeString()
	{
		return fMimeString;
	}

	public void setTargetMimeString( String s )
	{
		fTargetMimeString = s;
	}

	public String getTargetMimeString()
	{
		return fTargetMimeString;
	}
	
	public DataInputStream getDataInputStream()
	{
		return fDataInputStream;
	}
	
	protected void printByteArray( byte[] b , int s , int l )
	{
		System.out.println( "printByteArray : >>" );
		for( int i = s ;i < s+l ;i ++ )
		{
			System.out.print( (char)b[i] );
		}
		System.out.println( "printByteArray : <<" );
	}
}
