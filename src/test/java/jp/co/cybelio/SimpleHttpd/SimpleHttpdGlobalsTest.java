/*
 * Runs the server from code through SimpleHttpdGlobals rather than main: it creates the server,
 * starts its thread and serves one static file. Then terminate must end that thread and close the
 * listening port.
 */
package jp.co.cybelio.SimpleHttpd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

public class SimpleHttpdGlobalsTest {

	@Test
	public void serverRunsAndStopsFromCode() throws Exception {
		// Kept apart from SimpleHttpdTest's 44181, so the two servers don't share a port.
		int port = 44182;
		assertTrue(SimpleHttpd.initHttpdEnvironment("src/test/settings"));
		SimpleHttpdGlobals.createSimpleHttpd(port, SimpleHttpd.DEFAULT_BACKLOG, "127.0.0.1", "");
		Thread t = SimpleHttpdGlobals.startServer();
		String r = SimpleHttpdTest.request(port, "GET /readme.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Content-type: text/plain\n"));
		SimpleHttpdGlobals.terminate();
		t.join(5000);
		assertFalse(t.isAlive());
		try {
			new Socket("127.0.0.1", port).close();
			assertTrue("still listening", false);
		} catch (ConnectException e) {
		}
	}
}
