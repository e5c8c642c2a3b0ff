/*
 * Runs a small multithreaded HTTP server. main reads the command line, loads property tables from
 * an environment directory, hands the settings to SimpleHttpdGlobals to create and start the
 * server, launches classes listed in a startup file, then waits on the server thread. The accept
 * loop gives each connection its own Client thread. A Client parses the request with HttpResolver,
 * picks a MimeTypedHandler by MIME type and falls back to ErrorMimeTypedHandler on failure. All
 * threads share the static settings and the static, synchronized debug logging.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import jp.co.cybelio.SimpleHttpd.util.SystemEncoding;
import jp.co.cybelio.SimpleHttpd.util.Utils;

public class SimpleHttpd implements Runnable {

	public static String fVersion = "8.2";

	public static String fRevision = ".0.0";

	private ServerSocket fSocket;

	/**
	 * Every Client thread is created in this group, named after this class.
	 */
	private ThreadGroup fThreadGroup;

	// maps request parameter names to CGI environment names
	private Properties fAliases;

	public static final int DEFAULT_PORT = 44080;

	public static final int DEFAULT_BACKLOG = 50;

	public static final String DEFAULT_BINDADDR = "0.0.0.0";

	public static final String DEFAULT_CLASSPREFIX = "";

	public static final String DEFAULT_PROTOCOL = "http";

	public static final String SERVERCONFIG_PROP = "serverconfig.properties";

	public static final String DIRECTORY_PROP = "directories.properties";

	public static final String MIMETABLE_PROP = "mimetable.properties";

	public static final String HANDLERTABLE_PROP = "handlertable.properties";

	public static final String STARTUP_PROP = "startup.properties";

	public static final String JAR_FILENAME = "SimpleHttpd.jar";

	/**
	 * These static settings start at the DEFAULT_ values in initHttpdEnvironment and may then be
	 * overridden from serverconfig.properties.
	 */
	public static int fWebServerPort;

	public static int fWebServerBacklog;

	public static String fWebServerBindAddr;

	public static String fWebServerClassPrefix;

	public static String fDefaultWebDocument = "index.html";

	/**
	 * Turned on by a non-empty "-DBG" argument in main; log output goes to fDebugLogFile only
	 * while this is true.
	 */
	private static boolean fDebugLogOutMode = false;

	private static boolean fConsoleOutMode = false;

	/**
	 * An empty name means no log file is ever opened, even when fDebugLogOutMode is set.
	 */
	private static String fDebugLogFile = "";

	/**
	 * Set in main after the environment loads successfully, always ending in a separator;
	 * readStartup looks for startup.properties here.
	 */
	private static String fEnvironDir = "";

	/**
	 * Holds -1 until serverconfig.properties gives a "timeout"; main applies it only when it is
	 * greater than zero.
	 */
	private static int fSockTimer = -1;

	/**
	 * Filled by readStartup with the non-comment lines of startup.properties and consumed by
	 * doStartup.
	 */
	private static Vector fStartupLines = new Vector();

	/**
	 * ipaddress, machinename
	 */
	protected String fIpAddress = "127.0.0.1";

	protected String fMachineName = "localhost";

	/**
	 * Binds the default port 44080 on all interfaces with a backlog of 50 and no log file.
	 */
	public SimpleHttpd() throws IOException {
		this(DEFAULT_PORT, DEFAULT_BACKLOG, InetAddress.getByName(DEFAULT_BINDADDR), "");
	}

	public SimpleHttpd(int port, int backlog, InetAddress bindAddr, String logfile) throws IOException {
		// Binding happens here, so a port already in use makes the constructor throw IOException
		// before any global state is touched.
		fSocket = new ServerSocket(port, backlog, bindAddr);
		fThreadGroup = new ThreadGroup(this.getClass().getName());
		fDebugLogFile = logfile;

		// These CGI-style server variables are pushed into SimpleHttpdGlobals, and each Client
		// reads them back in getCurrentSetting.
		Properties p = new Properties();
		p.put("GATEWAY_INTERFACE", "CGI/1.1");
		p.put("SERVER_NAME", InetAddress.getLocalHost().getHostName());
		p.put("SERVER_PORT", String.valueOf(port));
		p.put("SERVER_SOFTWARE", "Java/" + this.getClass().getName() + " 1.00");

		SimpleHttpdGlobals.addServerVariablesKeyValues(p);
		// Keys are request header names and values are the CGI variable names used for them.
		fAliases = new Properties();
		fAliases.put("HOST", "REMOTE_HOST");
		fAliases.put("FROM", "HTTP_FROM");
		fAliases.put("ACCEPT", "HTTP_ACCEPT");
		fAliases.put("USER_AGENT", "HTTP_USER_AGENT");
		fAliases.put("REFERER", "HTTP_REFERER");

		// Registers this instance with SimpleHttpdGlobals, so a successful construction must come
		// before anything reads the server from there.
		SimpleHttpdGlobals.setHttpServer(this);
	}

	/**
	 * Returns the alias, or the name itself when none exists: "USER_AGENT" gives
	 * "HTTP_USER_AGENT", while "X" gives "X".
	 */
	protected String getParamAliasName(String s) {
		return fAliases.getProperty(s, s);
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Thread entry point; any throwable that ends the accept loop, including the one raised when
	 * terminate closes the socket, is logged rather than propagated.
	 */
	public void run() {
		try {
			accept();
		} catch (Throwable t) {
			debugOutput(t);
		}
	}

	/**
	 * Loops forever; only an exception from ServerSocket.accept ends it, and that exception passes
	 * to run.
	 */
	public void accept() throws Throwable {

		debugOutput("Server start\n");
		debugOutput("Configration : " + fSocket.toString());

		for (;;) {
			Socket s = fSocket.accept();
			Thread t = null;
			try {
				String n = s.getInetAddress().getHostAddress() + ":" + s.getPort();
				t = new Thread(fThreadGroup, new Client(s), n);
			} catch (Throwable tcl) {
				s.close();
				t = null;
				debugOutput(tcl);
			}
			if (t != null) {
				t.start();
			}
		}
	}

	/**
	 * Closing the listening socket makes the blocked accept throw, which ends the accept loop.
	 */
	public void terminate() {
		try {
			fSocket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Updates both the static field and SimpleHttpdGlobals so the two copies stay the same.
	 */
	public void setDefaultWebDocument(String s) {
		fDefaultWebDocument = s;
		SimpleHttpdGlobals.setDefaultWebDocument(s);
	}

	public int getWebServerPort() {
		return fWebServerPort;
	}

	public String getWebServerProtocol() {
		return DEFAULT_PROTOCOL;
	}

	public void setIpAddress(String ia) {
		fIpAddress = ia;
	}

	public String getIpAddress() {
		return fIpAddress;
	}

	public void setMachineName(String mn) {
		fMachineName = mn;
	}

	public String getMachineName() {
		return fMachineName;
	}

	/**
	 * debugOutput(Throwable)
	 */
	static public synchronized String debugOutput(Throwable e) {
		// Renders the stack trace to a string, logs it through debugOutput(String) and returns the
		// same text to the caller.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String r = sw.toString();
		debugOutput("\n\r" + r);
		return r;
	}

	/**
	 * Synchronized on the class so lines from concurrent Client threads never interleave; the
	 * header carries the current thread name and time.
	 */
	static public synchronized void debugOutput(String s) {
		String header = "HTTPD [" + Thread.currentThread().getName() + "][" + Calendar.getInstance().getTime().toString() + "]";
		if (fConsoleOutMode) {
			System.out.println(header + " " + s);
		}
		if (fDebugLogOutMode) {
			FileWriter fr = createDebugLogFileWriter();
			// createDebugLogFileWriter returns null when file logging is off or has no name, and
			// the instanceof test fails for null; the file is opened in append mode and closed for
			// each message.
			if (fr instanceof FileWriter) {
				try {
					fr.write(header + " " + s + "\n\r");
					fr.close();
				} catch (Exception e) {
				}
			}
		}
	}

	static public synchronized void simpleDebugOutput(String s) {
		if (fConsoleOutMode) {
			System.out.println(s);
		}
		if (fDebugLogOutMode) {
			FileWriter fr = createDebugLogFileWriter();
			if (fr instanceof FileWriter) {
				try {
					fr.write(s + "\n\r");
					fr.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * With args, for example fmt "User {0}" and args {"anon"}, this logs "User anon"; with null
	 * args fmt is logged as is.
	 */
	static public void debugOutput(String fmt, Object[] args) {
		debugOutput(((args != null) ? MessageFormat.format(fmt, args) : fmt));
	}

	/**
	 * Returns null unless file logging is on and a file name is set; when the file does not exist
	 * yet, its parent directories are created first.
	 */
	protected static FileWriter createDebugLogFileWriter() {
		FileWriter r = null;
		if ((fDebugLogOutMode) && (!fDebugLogFile.equals(""))) {
			try {
				if ((!new File(fDebugLogFile).exists())) {
					String dir = extractFilePathOnMultiPlatform(fDebugLogFile, true);
					// extractFilePathOnMultiPlatform keeps the trailing separator, so
					// "logs/httpd.log" yields "logs/", and that separator is trimmed before
					// makeDirs.
					if (dir.endsWith(File.separator)) {
						int n = dir.lastIndexOf(File.separator);
						dir = dir.substring(0, n);
					}
					makeDirs(dir);
				}
				r = new FileWriter(fDebugLogFile, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Returns the directory part including its last separator, or "" when there is none; for URLs
	 * everything from "?" on is dropped first, so "a/b.cgi?x=1" gives "a/".
	 */
	public static String extractFilePathOnMultiPlatform(String path, boolean isurl) {
		String r = "";
		if (isurl) {
			int n = path.indexOf("?");
			if (n >= 0) {
				path = path.substring(0, n);
			}
		}
		// A backslash is searched first, so a mixed path such as "a/b\\c" gives "a/b\\" and the
		// slash is ignored.
		int n = path.lastIndexOf("\\");
		if (n != -1) {
			r = path.substring(0, n + 1);
		} else {
			n = path.lastIndexOf("/");
			if (n != -1) {
				r = path.substring(0, n + 1);
			}
		}
		return r;
	}

	/**
	 * Creates each missing level in turn; "/var/log" on a Unix system checks "/", then "/var",
	 * then "/var/log". An empty dir does nothing.
	 */
	public static void makeDirs(String dir) {
		String s = dir.replace('\\', '/').replace('/', File.separatorChar);
		String d = s.startsWith(File.separator) ? File.separator : "";
		// A leading separator produces an empty first component, so d stays at the root for the
		// first pass.
		while (!s.equals("")) {
			String c = "";
			int p = s.indexOf(File.separator);
			if (p >= 0) {
				c = s.substring(0, p);
				s = s.substring(p + 1);
			} else {
				c = s;
				s = "";
			}
			if ((!d.equals("")) && (!d.endsWith(File.separator))) {
				d += File.separator;
			}
			d += c;
			File f = new File(d);
			if (!f.exists()) {
				f.mkdir();
			}
		}
	}

	public static boolean getDebugLogOutMode() {
		return fDebugLogOutMode;
	}

	/**
	 * Also updates SimpleHttpdGlobals; the message is logged after the change, so turning the mode
	 * on records itself in the file.
	 */
	public static void setDebugLogOutMode(boolean b) {
		fDebugLogOutMode = b;
		SimpleHttpdGlobals.setDebugLogOutMode(fDebugLogOutMode);
		debugOutput("DebugLogOutMode : " + b);
	}

	public static boolean getConsoleOutMode() {
		return fConsoleOutMode;
	}

	/**
	 * The message is logged after the change, so it reaches the console only when the mode has
	 * just been turned on.
	 */
	public static void setConsoleOutMode(boolean b) {
		fConsoleOutMode = b;
		debugOutput("ConsoleOutMode : " + b);
	}

	/**
	 * Returns false only if reading one of the three table files or registering it with
	 * SimpleHttpdGlobals throws; main then does not start the server.
	 */
	protected static boolean initHttpdEnvironment(String path) {
		boolean r = false;

		SystemEncoding.setupSystemEncoding();

		// default
		fWebServerPort = DEFAULT_PORT;
		fWebServerBacklog = DEFAULT_BACKLOG;
		fWebServerBindAddr = DEFAULT_BINDADDR;
		fWebServerClassPrefix = DEFAULT_CLASSPREFIX;

		// Both slash kinds become the platform separator, and a trailing separator is added so the
		// file names can be appended directly.
		path = path.replace('\\', File.separatorChar);
		path = path.replace('/', File.separatorChar);
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}

		String f = "";
		Properties dirs = new Properties();
		Properties mime = new Properties();
		Properties hand = new Properties();
		Properties conf = new Properties();
		try {
			f = path + DIRECTORY_PROP;
			Utils.addPropertiesFromFile(dirs, f);
			f = path + MIMETABLE_PROP;
			Utils.addPropertiesFromFile(mime, f);
			f = path + HANDLERTABLE_PROP;
			Utils.addPropertiesFromFile(hand, f);

			SimpleHttpdGlobals.addDirectoryTableKeyValues(dirs);
			SimpleHttpdGlobals.addMimeTableKeyValues(mime);
			SimpleHttpdGlobals.addHandlerTableKeyValues(hand);
			SimpleHttpdGlobals.initHandlerTable();

			// Errors in the server config are swallowed, so the defaults set above remain and
			// startup continues.
			try {
				f = path + SERVERCONFIG_PROP;
				Utils.addPropertiesFromFile(conf, f);
				try {
					// Each key is parsed in its own try block, so for example a non-numeric "port"
					// keeps 44080 while the other keys still apply.
					String s = conf.getProperty("port", "");
					if (s.length() > 0) {
						fWebServerPort = Integer.parseInt(s);
					}
				} catch (Exception e) {
				}
				try {
					String s = conf.getProperty("timeout", "");
					if (s.length() > 0) {
						fSockTimer = Integer.parseInt(s);
					}
				} catch (Exception e) {
				}
				try {
					String s = conf.getProperty("backlog", "");
					if (s.length() > 0) {
						fWebServerBacklog = Integer.parseInt(s);
					}
				} catch (Exception e) {
				}
				try {
					String s = conf.getProperty("bindaddr", "");
					if (s.length() > 0) {
						fWebServerBindAddr = s;
					}
				} catch (Exception e) {
				}
				try {
					String s = conf.getProperty("classprefix", "");
					if (s.length() > 0) {
						fWebServerClassPrefix = s;
					}
				} catch (Exception e) {
				}

				try {
					// An explicitly empty "defaultdocument" keeps the current value instead of
					// replacing it.
					String s = conf.getProperty("defaultdocument", SimpleHttpdGlobals.DEFAULT_WEB_DOCUMENT);
					if (s.length() > 0) {
						fDefaultWebDocument = s;
					}
				} catch (Exception e) {
					fDefaultWebDocument = SimpleHttpdGlobals.DEFAULT_WEB_DOCUMENT;
				}

			} catch (Exception e) {
				// do nothing
			}
			// Runs even when the server config failed, using the default empty prefix in that
			// case.
			SimpleHttpdGlobals.addClassPrefix(fWebServerClassPrefix);
			r = true;
		} catch (Exception e) {
			debugOutput("Exception occurred at initHttpEnvironment().");
			debugOutput(e);
		}
		return r;
	}

	public static void printVersionInformation() {
		printVersionInformation(true, true);
	}

	/**
	 * con prints to standard output and fout appends to the debug log; the file part writes
	 * nothing when no log file is configured.
	 */
	public static void printVersionInformation(boolean con, boolean fout) {
		if (con) {
			System.out.println("");
			System.out.println("SimpleHttpd Version.");
			System.out.println("");
			System.out.println("  SimpleHttpd:      Version " + fVersion + fRevision);
			System.out.println("");
		}
		if (fout) {
			FileWriter fr = createDebugLogFileWriter();
			if (fr instanceof FileWriter) {
				try {
					fr.write("\n\r");
					fr.write("SimpleHttpd Version.\n\r");
					fr.write("\n\r");
					fr.write("  SimpleHttpd:      Version " + fVersion + fRevision + "\n\r");
					fr.write("\n\r");
					fr.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void main(String[] args) {

		// "-DBG/tmp/h.log" sets the log file to "/tmp/h.log" and enables file logging; a bare
		// "-DBG" leaves both off. This must happen before the version banner is written to the
		// file.
		if (args.length > 0 && args[0].startsWith("-DBG")) {
			fDebugLogFile = args[0].substring(4, args[0].length());
			if (!fDebugLogFile.equals("")) {
				fDebugLogOutMode = true;
			}
		}

		ParamResolver pr = new ParamResolver(args);
		printVersionInformation(true, false);
		if (pr.isOk()) {
			setConsoleOutMode(pr.fConsoleOutMode);
			printVersionInformation(false, true);
			// The environment must load first, because it sets the port, backlog, bind address and
			// timeout that the server is created with.
			if (initHttpdEnvironment(pr.fEnvDir)) {
				// Stored only after a successful load, because readStartup builds its path from
				// this directory.
				fEnvironDir = pr.fEnvDir;
				if (!fEnvironDir.endsWith(File.separator)) {
					fEnvironDir += File.separator;
				}
				if (!fConsoleOutMode) {
					System.out.println("Running SimpleHttpd ...");
				}
				try {
					SimpleHttpdGlobals.createSimpleHttpd(fWebServerPort, fWebServerBacklog, fWebServerBindAddr, fDebugLogFile);
					// Only positive values are applied, so the -1 default leaves the global
					// timeout unchanged.
					if (fSockTimer > 0) {
						SimpleHttpdGlobals.setSocketTimeout(fSockTimer);
					}
					SimpleHttpdGlobals.setDebugLogOutMode(fDebugLogOutMode);
					SimpleHttpdGlobals.setDefaultWebDocument(fDefaultWebDocument);
					// The server runs on its own thread, so startup classes and the GC thread are
					// launched after it is already listening.
					Thread t = SimpleHttpdGlobals.startServer();
					// do start up.
					doStartup();
					// do administration
					if (GCThread.INTERVAL > 0) {
						new GCThread().start();
					}
					// join keeps main alive until the server thread ends, for example after
					// terminate.
					if (t instanceof Thread) {
						t.join();
					}
				} catch (Throwable e) {
					debugOutput(e);
				}
			}
		}
	}

	/**
	 * Each line has the form "key=class args": "x=pkg.Tool -v 1" loads pkg.Tool and passes "-v 1".
	 * Lines without "=" are skipped, and a class that fails to load is logged without stopping the
	 * rest.
	 */
	protected static void doStartup() {
		if (readStartup()) {
			int n = fStartupLines.size();
			for (int i = 0; i < n; i++) {
				String s = (String) fStartupLines.elementAt(i);
				int p = s.indexOf("=");
				if (p >= 0) {
					String val = s.substring(p + 1);
					String prm = "";
					p = val.indexOf(" ");

					if (p >= 0) {
						prm = val.substring(p + 1);
						val = val.substring(0, p);
					}
					try {
						Class cls = Class.forName(val);
						if (cls instanceof Class) {
							Method[] ms = cls.getMethods();
							int ml = ms.length;
							for (int j = 0; j < ml; j++) {
								Method m = ms[j];
								// Every public method named main, inherited ones and overloads
								// included, is started on its own StartupMethod thread.
								if (m.getName().equals("main")) {
									startMethod(m, prm);
								}
							}
						}
					} catch (Exception e) {
						debugOutput(e);
						debugOutput("Could not start " + val + ".");
					}
				}
			}
		}
	}

	protected static void startMethod(Method m, String prm) {
		StartupMethod sm = new StartupMethod(m, prm);
		sm.start();
	}

	/**
	 * Returns false when startup.properties is missing in fEnvironDir or cannot be read; lines
	 * starting with "#" or ";" are skipped.
	 */
	protected static boolean readStartup() {
		boolean r = false;
		String su = fEnvironDir + STARTUP_PROP;
		File file = new File(su);
		if (file.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				for (;;) {
					String s = br.readLine();
					if (!(s instanceof String))
						break;
					if (!s.startsWith("#")) {
						if (!s.startsWith(";")) {
							fStartupLines.addElement(s);
						}
					}
				}
				br.close();
				r = true;
			} catch (Exception e) {
				debugOutput(e);
			}
		}
		return r;
	}

	/**
	 * Serves one connection on its own thread: resolve the request, pick a handler, run it, then
	 * close the socket.
	 */
	private class Client implements Runnable {

		private Socket fClient;

		private InputStream fIn;

		private OutputStream fOut;

		private DataInputStream fDin;

		private Properties fServerVariables;

		private Properties fDirectoryTable;

		private Properties fMimeTable;

		private Properties fHandlerTable;

		private Properties fHandlerClasses;

		private HttpResolver fResolver;

		public Client(Socket s) throws IOException {
			fClient = s;
			// Applied before any read, so a stalled client makes reads throw instead of blocking
			// this thread forever.
			fClient.setSoTimeout(SimpleHttpdGlobals.getSocketTimeout());
			fIn = fClient.getInputStream();
			fOut = fClient.getOutputStream();
		}

		protected void finalize() throws Throwable {
			close();
			super.finalize();
		}

		/**
		 * Nulling the field makes a second call, such as the one from finalize after run, do
		 * nothing.
		 */
		public void close() {
			if (fClient != null) {
				try {
					fClient.close();
				} catch (Exception e) {
				}
				fClient = null;
			}
		}

		/**
		 * Takes the current tables from SimpleHttpdGlobals once per connection, so the whole
		 * request uses the same tables.
		 */
		protected void getCurrentSetting() {
			fServerVariables = SimpleHttpdGlobals.getServerVariables();
			fDirectoryTable = SimpleHttpdGlobals.getDirectoryTable();
			fMimeTable = SimpleHttpdGlobals.getMimeTable();
			fHandlerTable = SimpleHttpdGlobals.getHandlerTable();
			fHandlerClasses = SimpleHttpdGlobals.getHandlerClasses();
		}

		/**
		 * An empty target MIME type, a missing table entry or the value "default" (any case)
		 * selects the default handler class. If that class is not in fHandlerClasses or cannot be
		 * instantiated as a MimeTypedHandler, ErrorMimeTypedHandler is used, so the result is
		 * never null.
		 */
		protected MimeTypedHandler loadMimeTypedHandler() {
			MimeTypedHandler r = null;
			String c;
			String s = fResolver.getTargetMimeString();
			if (s.length() == 0) {
				c = SimpleHttpdGlobals.DEFAULT_MIMETYPED_HANDLER;
				s = "text/plain";
			} else {
				c = fHandlerTable.getProperty(s, "");
				if (c.length() == 0) {
					c = SimpleHttpdGlobals.DEFAULT_MIMETYPED_HANDLER;
				} else if (c.equalsIgnoreCase("default")) {
					c = SimpleHttpdGlobals.DEFAULT_MIMETYPED_HANDLER;
				}
			}
			Object cls = fHandlerClasses.get(c);
			if ((cls != null) && (cls instanceof Class)) {
				try {
					Object obj = ((Class) cls).newInstance();
					if (obj instanceof MimeTypedHandler) {
						r = (MimeTypedHandler) obj;
					}
				} catch (Exception e) {
				}
			}
			if (r == null) {
				r = new ErrorMimeTypedHandler();
			}
			return r;
		}

		public void run() {
			try {
				// Paired with decUserCount in the finally block, so the count is restored on every
				// exit path.
				SimpleHttpdGlobals.incUserCount();
				debugOutput("Connect : " + fSocket.toString());
				getCurrentSetting();

				fResolver = new HttpResolver(fIn, fDirectoryTable, fMimeTable);
				fResolver.setDefaultWebDocument(fDefaultWebDocument);

				// When resolving fails, no handler runs and the connection is simply closed.
				if (fResolver.doResolve()) {
					fDin = fResolver.getDataInputStream();
					HttpRequestObject req = new HttpRequestObject(fIn, fDin, fResolver.getHeaderBuffer(), fResolver.getDataBuffer(),
							fResolver.getHeaderCollection(), fResolver.getQueryString(), fResolver.getForm(),
							fResolver.getCookieCollection(), fDirectoryTable, fResolver.getMimeString());
					HttpResponseObject res = new HttpResponseObject(fOut, fResolver.getTargetMimeString());
					res.setRequestHeaderCollection(fResolver.getHeaderCollection());
					req.fResolver = fResolver;

					MimeTypedHandler handler = loadMimeTypedHandler();
					// Handlers that do not read the body themselves get it read here, sized by
					// CONTENT_LENGTH; a missing header counts as 0 and a non-numeric one throws
					// and ends the request.
					if (!handler.readMySelf()) {
						int cl = Integer.parseInt(req.fHeaderCollection.getProperty("CONTENT_LENGTH", "0"));
						// Requests above HttpResolver.MAX_CONTENT_LEN are rejected before the
						// buffer is grown to that size.
						if (cl > HttpResolver.MAX_CONTENT_LEN) {
							throw new IOException("Content-length too large : " + cl);
						}
						if (cl > 0) {
							req.getDataBuffer().setLength(cl);
							byte[] dbuf = req.getDataBuffer().getBuffer();
							// readFully blocks until cl bytes arrive, or throws at end of stream
							// or on the socket timeout; form parameters are parsed only after the
							// body is complete.
							fDin.readFully(dbuf, 0, cl);
							fResolver.setFormParameters();
						}
					}
					handler.setServerVariables(fServerVariables);
					handler.setHttpRequestObject(req);
					handler.setHttpResponseObject(res);
					// On failure, an ErrorMimeTypedHandler writes to the same request and
					// response, using the error recorded by the failed handler.
					if (!handler.doTransaction()) {
						// error
						try {
							MimeTypedHandler err = new ErrorMimeTypedHandler();
							err.setServerVariables(fServerVariables);
							err.setHttpRequestObject(req);
							err.setHttpResponseObject(res);
							err.getHttpResponseObject().setHttpError(handler.getHttpResponseObject().getHttpError());
							err.doTransaction();
						} catch (Exception ed) {
							debugOutput(ed);
						}
					}
				}
				debugOutput("Disconnect\n\n");

			} catch (Exception e) {
				debugOutput(e);
			} finally {
				// Runs even after exceptions, so the socket is always released and the user count
				// restored.
				close();
				SimpleHttpdGlobals.decUserCount();
			}
		}
	}

}
