/*
 * Streams the file named by the request's PATH_TRANSLATED header to fResponse, with Content-Length
 * from its size and Last-Modified from Utils; any failure, including a refused path, sets
 * fHttpError to 404 and returns false.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.co.cybelio.SimpleHttpd.util.Utils;

public class DefaultMimeTypedHandler extends MimeTypedHandler
{
	public boolean doTransaction()
	{
		boolean r = false;
		File f = new File( fRequest.getHeaderKeyValue( "PATH_TRANSLATED" , "./" ) );
		try
		{
			String sf = f.getAbsolutePath();
			// getAbsolutePath does not collapse "..", so a path such as /srv/www/../etc/x still
			// holds "../" and is refused here.
			if( sf.indexOf( ".." + File.separatorChar ) != -1 ) throw new Exception( "指定されたパスが見つかりません。: " + sf );
			DataInputStream finp = new DataInputStream( new FileInputStream( f.getPath() ) );
			try
			{
				fResponse.setContentLength( f.length() );
				fResponse.setStandardHeader();
				fResponse.setHeaderKeyValue( "Last-Modified" , Utils.getLastModifiedString( f ) );
				if( fResponse.sendHeader() && fResponse.sendContent( finp ) ) r = true;
			}
			finally
			{
				finp.close();
			}
		}
		catch(Exception e)
		{
			// Paths under this parser service prefix fail without a log line.
			if( f.getPath().replace( File.separatorChar , '/' ).indexOf( "/META-INF/services/javax.xml.parsers." ) >= 0 ) ;else
			SimpleHttpd.debugOutput( e );
			fResponse.fHttpError = 404;
		}
		return r;
	}
	
	public boolean readMySelf()
	{
		return false;
	}
}
