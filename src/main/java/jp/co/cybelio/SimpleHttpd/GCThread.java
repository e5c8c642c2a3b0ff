/*
 * Endlessly sleeps INTERVAL milliseconds, read afresh each pass, then calls System.gc; sleep
 * failures are logged.
 */
package jp.co.cybelio.SimpleHttpd;

public class GCThread extends Thread
{
	public static long INTERVAL = 0L;

	public void run()
	{
		while( true )
		{
			try
			{
				Thread.sleep( INTERVAL );
			}
			catch( Throwable th )
			{
				SimpleHttpd.debugOutput( th );
			}
			System.gc();
		}
	}
}
