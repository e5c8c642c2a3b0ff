/*
 * Holds one parsed request for handlers: the input streams, the raw header and body buffers, and
 * Properties tables for headers, query, form, cookies and the directory map. The ten-argument
 * constructor passes all of these in. Key lookups return "" for a missing key, but each one needs
 * its table to be non-null.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Properties;

import jp.co.cybelio.SimpleHttpd.io.MemoryBuffer;

public class HttpRequestObject
{
	protected InputStream fInputStream;
	protected DataInputStream fDataInputStream;
	protected MemoryBuffer fHeaderBuffer;
	protected MemoryBuffer fDataBuffer;
	protected Properties fHeaderCollection;
	protected Properties fQueryString;
	protected Properties fForm;
	protected Properties fCookieCollection;
	protected Properties fDirectoryTable;
	protected String fMimeString;
	protected HttpResolver fResolver;

	/**
	 * Leaves every stream, buffer and table null with "text/html" as the mime string; only the
	 * header table can be supplied later, through setHeaderCollection, so query, form and cookie
	 * lookups need the other constructor.
	 */
	public HttpRequestObject()
	{
		this( null , null , null , null , null , null , null , null , null , "text/html" );
	}

	public HttpRequestObject( InputStream in , DataInputStream din , MemoryBuffer headbuf , MemoryBuffer databuf , 
							Properties headcollection , Properties querystring , Properties form , Properties cookie , 
							Properties dirtable , String mime )
	{
		fInputStream = in;
		fDataInputStream = din;
		fHeaderBuffer = headbuf;
		fDataBuffer = databuf;
		fHeaderCollection = headcollection;
		fQueryString = querystring;
		fForm = form;
		fCookieCollection = cookie;
		fDirectoryTable = dirtable;
		fMimeString = mime;
	}

// Input Stream
	
	public void setInputStream( InputStream in )
	{
		fInputStream = in;
	}

	public InputStream getInputStream()
	{
		return fInputStream;
	}

	public DataInputStream getDataInputStream()
	{
		return fDataInputStream;
	}

// Header Buffer

	public void setHeaderBuffer( MemoryBuffer buf )
	{
		fHeaderBuffer = buf;
	}

	public MemoryBuffer getHeaderBuffer()
	{
		return fHeaderBuffer;
	}

// Data Buffer

	public void setDataBuffer( MemoryBuffer buf )
	{
		fDataBuffer = buf;
	}

	public MemoryBuffer getDataBuffer()
	{
		return fDataBuffer;
	}

// Header Collection
	
	public void setHeaderCollection( Properties p )
	{
		// A null argument is replaced by an empty table, so setHeaderKeyValue and
		// getHeaderKeyValue still have one to use.
		if( p != null )
			fHeaderCollection = p;
		else
			fHeaderCollection = new Properties();
	}

	public Properties getHeaderCollection()
	{
		return fHeaderCollection;
	}

	public void setHeaderKeyValue( String key , String val )
	{
		fHeaderCollection.put( key , val );
	}

	/**
	 * A missing key gives "" here, while the two-argument form lets the caller pick the fallback,
	 * as DefaultMimeTypedHandler does with "./" for PATH_TRANSLATED.
	 */
	public String getHeaderKeyValue( String key )
	{
		return fHeaderCollection.getProperty( key , "" );
	}
	
	public String getHeaderKeyValue( String key , String def )
	{
		return fHeaderCollection.getProperty( key , def );
	}

// Mime String
	
	public void setMimeString( String s )
	{
		fMimeString = s;
	}

	public String getMimeString()
	{
		return fMimeString;
	}

	/**
	 * Header keys use HttpResolver's upper-case names, so the method, such as "GET", is stored
	 * under REQUEST_METHOD.
	 */
	public String getRequestMethod()
	{
		return getHeaderKeyValue( "REQUEST_METHOD" );
	}
	
// Query String
	
	public Properties getQueryString()
	{
		return fQueryString;
	}
	
	/**
	 * The query, form and cookie lookups share one rule: a missing key gives "", and a value comes
	 * back as the table holds it, with no further decoding.
	 */
	public String getQueryStringKeyValue( String key )
	{
		return fQueryString.getProperty( key , "" );
	}
	
// Form String
	
	public Properties getForm()
	{
		return fForm;
	}
	
	public String getFormKeyValue( String key )
	{
		return fForm.getProperty( key , "" );
	}
	
// Cookie Collection
	
	public Properties getCookieCollection()
	{
		return fCookieCollection;
	}
	
	public String getCookieKeyValue( String key )
	{
		return fCookieCollection.getProperty( key , "" );
	}
	
	public Properties getDirectoryTable()
	{
		return fDirectoryTable;
	}
}
