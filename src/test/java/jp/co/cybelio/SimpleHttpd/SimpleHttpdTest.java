/*
 * One server serves the whole class: startServer starts it and stopServer stops it, so every test
 * shares that server and its debug log. Each request opens a new socket and reads until the server
 * closes it. Header lines in the answers end in a bare newline, as the assertions expect.
 */
package jp.co.cybelio.SimpleHttpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server as a user does, through main on src/test/settings, and sends it requests.
 */
public class SimpleHttpdTest {

	/**
	 * main gets no port argument, so this must match the port that src/test/settings makes the
	 * server use.
	 */
	static final int PORT = 44181;

	/**
	 * A new folder each run, so the log test always finds its folder missing at the start.
	 */
	static File fLogFile = new File("target/test-logs-" + System.nanoTime() + "/dbg.log").getAbsoluteFile();

	static Thread fMain;

	@BeforeClass
	public static void startServer() throws Exception {
		// Builds an empty jar whose manifest quotes Package-Version; the Java Web Start test
		// expects the header as 2.5, without quotes.
		new File("target/test-jars").mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Package-Version", "\"2.5\"");
		new JarOutputStream(new FileOutputStream("target/test-jars/app.jar"), mf).close();

		// Flag values follow their flags with no space: -DBG takes the log path, -E the settings
		// folder. The thread is a daemon, so a stuck main can't keep the JVM alive.
		fMain = new Thread(() -> SimpleHttpd.main(new String[] { "-DBG" + fLogFile, "-Esrc/test/settings" }));
		fMain.setDaemon(true);
		fMain.start();
		// Up to 100 tries, 100 ms apart, about 10 s; on timeout it just returns and the tests fail
		// on their own.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", PORT).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SimpleHttpdGlobals.terminate();
		fMain.join(5000);
	}

	static String request(int port, String raw) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			OutputStream out = s.getOutputStream();
			out.write(raw.getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			// readAllBytes waits for the end of the stream, so the server must close the
			// connection after one response.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			s.close();
		}
	}

	static String get(String path, String headers) throws Exception {
		// Each header passed must end in CRLF; the added CRLF closes the header block.
		return request(PORT, "GET " + path + " HTTP/1.0\r\n" + headers + "\r\n");
	}

	@Test
	public void staticFileGetsTypeLastModifiedAndDefaultDocument() throws Exception {
		String r = get("/", "");
		assertTrue(r, r.startsWith("HTTP/1.0 200"));
		assertTrue(r, r.contains("Content-type: text/html\n"));
		assertTrue(r, r.matches("(?s).*Last-Modified: \\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT\n.*"));
		assertTrue(r, r.contains("<h1>SimpleHttpd</h1>"));
	}

	@Test
	public void missingFileAndParentPathAreNotFound() throws Exception {
		assertTrue(get("/missing.html", "").startsWith("HTTP/1.0 404"));
		// A path above the root gets a 404 and an empty body.
		String r = get("/../products.html", "");
		assertTrue(r, r.startsWith("HTTP/1.0 404"));
		assertTrue(r, r.endsWith("Content-length: 0\n\n"));
	}

	@Test
	public void jarForJavaWebStartCarriesVersionId() throws Exception {
		String r = get("/jars/app.jar", "User-Agent: JavaWS-1.6\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200"));
		assertTrue(r, r.contains("Content-type: application/x-java-archive\n"));
		assertTrue(r, r.contains("x-java-jnlp-version-id: 2.5\n"));
		// Only the Java Web Start user agent gets the version header; curl does not.
		assertTrue(!get("/jars/app.jar", "User-Agent: curl\r\n").contains("x-java-jnlp-version-id"));
	}

	@Test
	public void getHtmlIndexPutsEscapedLanguageAtEachMarker() throws Exception {
		// sample/lang.html declares charset='UTF-8', in single quotes
		String r = get("/SoGetHtmlIndex.so?name=lang.html", "Accept-Language: ja,<en>;q=0.5\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200"));
		assertTrue(r, r.contains("<p>Accept-Language: ja,&lt;en&gt;;q=0.5</p>\n<p>Again: ja,&lt;en&gt;;q=0.5</p>"));
	}

	@Test
	public void getHtmlIndexRefusesWhatItCannotServe() throws Exception {
		// An empty query, a parent path and both www names must each give a 404.
		String[] names = { "", "?name=../sample/lang.html", "?name=www/readme.txt", "?name=www/index.html" };
		for (String n : names) {
			String r = get("/SoGetHtmlIndex.so" + n, "Accept-Language: ja\r\n");
			assertTrue(n + ": " + r, r.startsWith("HTTP/1.0 404"));
		}
	}

	@Test
	public void productMenuEnablesInstalledItemsAndTheirBlock() throws Exception {
		String r = get("/SoProductMenuVersion70.so", "");
		assertTrue(r, r.startsWith("HTTP/1.0 200"));
		assertTrue(r, r.contains("<button>Open tools</button>"));
		assertTrue(r, r.contains("<td><a href=\"editor/\">Editor</a></td>"));
		assertTrue(r, r.contains("<td>Viewer (not installed)</td>"));
		assertTrue(r, r.contains("<button disabled>Open services</button>"));
		assertTrue(r, r.contains("<td>Backup (not installed)</td>"));
		assertTrue(r, !r.contains("%PRODUCTS.XML%"));
	}

	@Test
	public void unknownServerObjectIsAnError() throws Exception {
		String r = get("/NoSuchObject.so", "");
		assertTrue(r, r.startsWith("HTTP/1.0 404"));
	}

	@Test
	public void startupProgramGetsQuotedArguments() throws Exception {
		// The startup program runs apart from the requests; this waits up to 5 s, and quoted
		// arguments must arrive whole.
		for (int i = 0; i < 50 && StartupProbe.fArgs == null; i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(new String[] { "one", "two words", "three", "four five" }, StartupProbe.fArgs);
	}

	@Test
	public void debugLogIsWrittenInAMissingAbsoluteFolder() throws Exception {
		get("/", "");
		assertTrue(fLogFile.toString(), fLogFile.isFile());
		assertTrue(new String(Files.readAllBytes(fLogFile.toPath()), StandardCharsets.UTF_8).contains("Server start"));
	}

	@Test
	public void postFormReachesTheHandler() throws Exception {
		String body = "a=1&b=x%20y";
		String post = " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ body.length() + "\r\n\r\n" + body;
		// The body is ASCII, so its 11 chars are 11 bytes; there is no Cookie header, so both
		// cookie values echo empty.
		assertTrue(request(PORT, "POST /SoEchoRequest.so" + post).endsWith("a=1 b=x y c1= c2="));
		// A .echo path must reach the same echo handler.
		assertTrue(request(PORT, "POST /form.echo" + post).endsWith("a=1 b=x y c1= c2="));
	}

	@Test
	public void cookiesAreSplitOnSemicolonsAndSetOneAHeader() throws Exception {
		String r = get("/SoEchoRequest.so", "Cookie: c1=v1; c2=v2\r\n");
		assertTrue(r, r.endsWith("c1=v1 c2=v2"));
		assertTrue(r, r.contains("Set-Cookie: c1=v1\n") && r.contains("Set-Cookie: c2=v2\n"));
	}

	@Test
	public void extensionIsTakenAfterTheLastDot() throws Exception {
		// Only the text after the last dot picks the handler, even though the class name holds
		// dots.
		String r = get("/jp.co.cybelio.SimpleHttpd.SoGetHtmlIndex.so?name=lang.html", "Accept-Language: en\r\n");
		assertTrue(r, r.contains("<p>Again: en</p>"));
	}
}
