/*
 * Builds and writes an HTTP response. Callers set the status, length, mime type and extra headers,
 * then call setStandardHeader to start the buffer with the status line. sendHeader then adds
 * Content-type, Content-length, the extra headers and the cookies, and writes them in the system
 * encoding. One of the sendContent overloads sends the body last. Every line ends in "\n" alone.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import jp.co.cybelio.SimpleHttpd.util.SystemEncoding;

public class HttpResponseObject
{
	private String fSystemEncoding = SystemEncoding.getSystemEncodingName();
	
	protected OutputStream fOutputStream;
	protected StringBuffer fHeaderStringBuffer;
	protected long fContentLength;
	protected int fHttpError;
	protected String fMimeString;
	protected Properties fHeaderCollection;
	protected Properties fCookieCollection;
	protected Properties fRequestHeaderCollection;
	
	public HttpResponseObject()
	{
		this( null , "text/plain" );
	}

	public HttpResponseObject( OutputStream out , String mime )
	{
		fOutputStream = out;
		fHeaderStringBuffer = new StringBuffer();
		fContentLength = 0;	
		// Status 200 and length 0 stand until a caller changes them; the file handlers set
		// fHttpError directly when they fail.
		fHttpError = 200;
		fMimeString = mime;
		fHeaderCollection = new Properties();
		fCookieCollection = new Properties();
	}

	/**
	 * Discards any earlier buffer, so it has to run before sendHeader; the reason phrase is "OK"
	 * for every code, as in "HTTP/1.0 404 OK".
	 */
	public void setStandardHeader()
	{
		fHeaderStringBuffer = new StringBuffer();
		fHeaderStringBuffer.append( "HTTP/1.0 " + Integer.toString( fHttpError ) + " OK" + "\n" );
	}
	
	/**
	 * Headers and then cookies come out in the tables' enumeration order, which need not match the
	 * order they were set. Each cookie is a bare "Set-Cookie: key=value" with no attributes.
	 */
	protected void setExtraHeaders()
	{
		Enumeration e = fHeaderCollection.keys();
		while( e.hasMoreElements() )
		{
			String key = e.nextElement().toString();
			String val = fHeaderCollection.getProperty( key , "" );
			fHeaderStringBuffer.append( key + ": " + val + "\n" );
		}
		
		e = fCookieCollection.keys();
		while( e.hasMoreElements() )
		{
			String key = e.nextElement().toString();
			String val = fCookieCollection.getProperty( key , "" );
			fHeaderStringBuffer.append( "Set-Cookie: " + key + "=" + val + "\n" );
		}
	}
	
	/**
	 * For "text/html" and length 12, this appends "Content-type: text/html\nContent-length: 12\n",
	 * then the extra headers and a blank line. It returns true only if the write and the flush
	 * succeed.
	 */
	public boolean sendHeader()
	{
		boolean r = false;
		try
		{
			fHeaderStringBuffer.append( "Content-type: " + fMimeString + "\n" );
			fHeaderStringBuffer.append( "Content-length: " + fContentLength + "\n" );
			setExtraHeaders();
			SimpleHttpd.debugOutput( "ResponseHeader : " + fHeaderStringBuffer.toString().replace( '\n' , '^' ) );
			// The debug line is logged before this blank line is added, with each newline shown as
			// '^'.
			fHeaderStringBuffer.append( "\n" );
			fOutputStream.write( fHeaderStringBuffer.toString().getBytes( fSystemEncoding ) );
			fOutputStream.flush();
			r = true;
		}
		catch(Exception e)
		{
			SimpleHttpd.debugOutput( e );
		}
		return r;
	}

	public boolean sendContent( byte[] in )
	{
		boolean r = false;
		try
		{
			fOutputStream.write( in , 0 , in.length );
			fOutputStream.flush();
			r = true;
		}
		catch(Exception e)
		{
			SimpleHttpd.debugOutput( e );
		}
		return r;
	}

	/**
	 * Copies in 1024-byte chunks, flushing each one, and returns true only at end of stream; a
	 * read of zero bytes just loops again, and the stream is not closed here.
	 */
	public boolean sendContent( InputStream in )
	{
		boolean r = false;
		byte[] buf = new byte[1024];
		try
		{
			while( true )
			{
				int n = in.read( buf , 0 , 1024 );
				if( n > 0 )
				{
					fOutputStream.write( buf , 0 , n );
					fOutputStream.flush();
				}	
				if( n < 0 ) 
				{
					r = true;
					break;
				}
			}
		}
		catch(IOException e)
		{
			SimpleHttpd.debugOutput( e );
		}
		return r;
	}
	
	public void setMimeString( String s )
	{
		fMimeString = s;
	}
	
	public String getMimeString()
	{
		return fMimeString;
	}
	
	public void setOutputStream( OutputStream outp )
	{
		fOutputStream = outp;
	}

	public OutputStream getOutputStream()
	{
		return fOutputStream;
	}

	public void setContentLength( long len )
	{
		fContentLength = len;
	}

	public long getContentLength()
	{
		return fContentLength;
	}

	public void setHttpError( int err )
	{
		fHttpError = err;
	}

	public int getHttpError()
	{
		return fHttpError;
	}

	public void setHeaderKeyValue( String key , String val )
	{
		fHeaderCollection.put( key , val );
	}

	public String getHeaderKeyValue( String key )
	{
		return fHeaderCollection.getProperty( key , "" );
	}
	
	public void setCookieKeyValue( String key , String val )
	{
		fCookieCollection.put( key , val );
	}

	public String getCookieKeyValue( String key )
	{
		return fCookieCollection.getProperty( key , "" );
	}
	
	public void setRequestHeaderCollection( Properties p )
	{
		fRequestHeaderCollection = p;
	}

	public Properties getRequestHeaderCollection()
	{
		return fRequestHeaderCollection;
	}
}
