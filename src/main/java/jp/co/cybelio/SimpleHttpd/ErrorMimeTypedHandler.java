package jp.co.cybelio.SimpleHttpd;

/**
 * Answers a failed request with the error status that the response holds, or 404 where it still
 * holds 200.
 */
public class ErrorMimeTypedHandler extends MimeTypedHandler
{
	public boolean doTransaction()
	{
		if( fResponse.getHttpError() == 200 ) fResponse.setHttpError( 404 );
		fResponse.setContentLength( 0L );
		fResponse.setMimeString( "text/html" );
		fResponse.setStandardHeader();
		return fResponse.sendHeader();
	}

	public boolean readMySelf()
	{
		return false;
	}
}
