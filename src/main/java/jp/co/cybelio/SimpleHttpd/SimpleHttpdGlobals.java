/*
 * Holds the HTTP server's process-wide state in static fields: the single server instance and its
 * thread, several string tables (configuration, server variables, directory mappings, MIME
 * entries, handler names), loaded handler classes, application objects and logging flags. Most
 * table writes and single-key reads use a pair of methods: a public wrapper that loops with
 * Thread.yield, and a synchronized helper that only acts while the user count is zero.
 * incUserCount and decUserCount move that count, so table access through the wrappers waits until
 * every registered user has left. initHandlerTable resolves classes from the MIME and handler
 * tables, so it should run after both are filled.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.File;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import jp.co.cybelio.SimpleHttpd.util.Utils;

public class SimpleHttpdGlobals {
	public static String DEFAULT_MIMETYPED_HANDLER = "jp.co.cybelio.SimpleHttpd.DefaultMimeTypedHandler";

	public static String CLASSPREFIX_KEY = "CLASS_PREFIX";

	public static String DEFAULT_WEB_DOCUMENT = "index.html";

	protected static int fSockTimer = 60000;

	protected static Thread fServerThread = null;

	protected static SimpleHttpd fHttpServer = null;

	protected static Properties fServerConfig = new Properties();

	protected static Properties fServerVariables = new Properties();

	/**
	 * Maps request paths to local directories; SoGetHtmlIndex reads the "/" entry as the web root.
	 */
	protected static Properties fDirectoryTable = new Properties();

	/**
	 * Each value names a key in fHandlerTable, or is empty or "default" to select the default
	 * handler; initHandlerTable resolves them.
	 */
	protected static Properties fMimeTable = new Properties();

	/**
	 * Maps the names used in fMimeTable to fully qualified handler class names.
	 */
	protected static Properties fHandlerTable = new Properties();

	/**
	 * Class objects keyed by class name; initHandlerTable replaces the whole table each time it
	 * runs.
	 */
	protected static Properties fHandlerClasses = new Properties();

	/**
	 * Semicolon-separated list, copied into fServerVariables under CLASSPREFIX_KEY whenever it
	 * changes.
	 */
	protected static String fClassPrefix = "";

	protected static Properties fApplicationObjects = new Properties();

	/**
	 * Number of active users; while it is above zero the table helpers refuse to act and their
	 * wrappers keep yielding.
	 */
	protected static int fUserCount = 0;

	protected static boolean fSetting = false;

	public static String fDefaultWebDocument = "";

	public static String fDebugLogFile = "";

	public static boolean fDebugMode = false;

	public static boolean fConsoleOutMode = false;

	/**
	 * Cached result of getJavaVersion; -1 means it has not been computed yet.
	 */
	private static int fJavaVersion = -1;

	public static String JARFILE_VERSION_KEY = "Package-Version";

	/**
	 * Creates the server and its thread only on the first call; later calls leave the existing
	 * instance alone. The Java version is cached first. The local host address and name are passed
	 * to the server, and the name also labels the thread, which is created here but started only
	 * by startServer.
	 */
	public static synchronized void createSimpleHttpd(int port, int backlog,
			String bindAddr, String logfile) throws Exception {

		getJavaVersion();


		if (fHttpServer == null) {
			fHttpServer = new SimpleHttpd(port, backlog, InetAddress
					.getByName(bindAddr), logfile);
			InetAddress ia = InetAddress.getLocalHost();
			fHttpServer.setIpAddress(ia.getHostAddress());
			fHttpServer.setMachineName(ia.getHostName());

			fServerThread = new Thread(fHttpServer, ia.getHostName());
		}
	}

	public static synchronized void setDebugLogFileName(String f) {
		fDebugLogFile = f;

	}

	public static synchronized void setDebugLogOutMode(boolean f) {
		fDebugMode = f;
	}

	public static synchronized void setConsoleOutMode(boolean f) {
		fConsoleOutMode = f;
	}

	public static synchronized void setDefaultWebDocument(String s) {
		fDefaultWebDocument = s;
	}

	/**
	 * Starts the thread made by createSimpleHttpd and returns it, or returns null if no server was
	 * created.
	 */
	public static synchronized Thread startServer() {
		if (fServerThread != null) {
			fServerThread.start();
		}
		return fServerThread;
	}

	/**
	 * Stops the server and clears the reference so a new one can be created; fServerThread still
	 * points at the old thread.
	 */
	public static synchronized void terminate() {
		if (fHttpServer != null) {
			fHttpServer.terminate();
			fHttpServer = null;
		}
	}

	public static synchronized void setHttpServer(SimpleHttpd obj) {
		fHttpServer = obj;
	}

	public static synchronized SimpleHttpd getHttpServer() {
		return fHttpServer;
	}

	public static synchronized void setSocketTimeout(int n) {
		fSockTimer = n;
	}

	public static synchronized int getSocketTimeout() {
		return fSockTimer;
	}

	/**
	 * Retries until the helper finds the user count at zero, yielding between tries, so the caller
	 * blocks while any user is registered.
	 */
	public static void addServerConfigKeyValue(String key, String val) {
		while (synchronizedAddServerConfigKeyValue(key, val) == false) {
			Thread.yield();
		}
	}

	/**
	 * Holding the class lock makes the count check and the put one step; returns false without
	 * writing while users are active.
	 */
	protected synchronized static boolean synchronizedAddServerConfigKeyValue(
			String key, String val) {
		boolean r = false;

		if (fUserCount == 0) {
			fServerConfig.put(key, val);
			r = true;
		}

		return r;
	}

	/**
	 * Reads into a StringBuffer so the helper can report success apart from the value; a missing
	 * key gives an empty string.
	 */
	public static String getServerConfigKeyValue(String key) {
		StringBuffer sb = new StringBuffer();
		while (synchronizedGetServerConfigKeyValue(key, sb) == false) {
			Thread.yield();
		}
		return sb.toString();
	}

	protected synchronized static boolean synchronizedGetServerConfigKeyValue(
			String key, StringBuffer sb) {
		boolean r = false;

		if (fUserCount == 0) {
			sb.append(fServerConfig.getProperty(key, ""));
			r = true;
		}

		return r;
	}

	public static void addServerConfigKeyValues(Properties p) {
		while (synchronizedAddServerConfigKeyValues(p) == false) {
			Thread.yield();
		}
	}

	/**
	 * Copies every entry of p in one locked pass, or copies none when users are active.
	 */
	protected synchronized static boolean synchronizedAddServerConfigKeyValues(
			Properties p) {
		boolean r = false;

		if (fUserCount == 0) {
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				String val = p.getProperty(key);
				fServerConfig.put(key, val);
			}
			r = true;
		}
		return r;
	}

	/**
	 * Returns the live table itself without waiting on the user count, so reads and writes made
	 * through it skip that gate.
	 */
	public static synchronized Properties getServerConfig() {
		return fServerConfig;
	}

	public static void addServerVariablesKeyValue(String key, String val) {
		while (synchronizedAddServerVariablesKeyValue(key, val) == false) {
			Thread.yield();
		}
	}

	protected synchronized static boolean synchronizedAddServerVariablesKeyValue(
			String key, String val) {
		boolean r = false;

		if (fUserCount == 0) {
			fServerVariables.put(key, val);
			r = true;
		}

		return r;
	}

	public static String getServerVariablesKeyValue(String key) {
		StringBuffer sb = new StringBuffer();
		while (synchronizedGetServerVariablesKeyValue(key, sb) == false) {
			Thread.yield();
		}
		return sb.toString();
	}

	protected synchronized static boolean synchronizedGetServerVariablesKeyValue(
			String key, StringBuffer sb) {
		boolean r = false;

		if (fUserCount == 0) {
			sb.append(fServerVariables.getProperty(key, ""));
			r = true;
		}

		return r;
	}

	public static void addServerVariablesKeyValues(Properties p) {
		while (synchronizedAddServerVariablesKeyValues(p) == false) {
			Thread.yield();
		}
	}

	protected synchronized static boolean synchronizedAddServerVariablesKeyValues(
			Properties p) {
		boolean r = false;

		if (fUserCount == 0) {
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				String val = p.getProperty(key);
				fServerVariables.put(key, val);
			}
			r = true;
		}
		return r;
	}

	public static synchronized Properties getServerVariables() {
		return fServerVariables;
	}

	public static void addDirectoryTableKeyValue(String key, String val) {
		while (synchronizedAddDirectoryTableKeyValue(key, val) == false) {
			Thread.yield();
		}
	}

	protected synchronized static boolean synchronizedAddDirectoryTableKeyValue(
			String key, String val) {
		boolean r = false;

		if (fUserCount == 0) {
			fDirectoryTable.put(key, val);
			r = true;
		}

		return r;
	}

	public static String getDirectoryTableKeyValue(String key) {
		StringBuffer sb = new StringBuffer();
		while (synchronizedGetDirectoryTableKeyValue(key, sb) == false) {
			Thread.yield();
		}
		return sb.toString();
	}

	protected synchronized static boolean synchronizedGetDirectoryTableKeyValue(
			String key, StringBuffer sb) {
		boolean r = false;

		if (fUserCount == 0) {
			sb.append(fDirectoryTable.getProperty(key, ""));
			r = true;
		}

		return r;
	}

	public static void addDirectoryTableKeyValues(Properties p) {
		while (synchronizedAddDirectoryTableKeyValues(p) == false) {
			Thread.yield();
		}
	}

	/**
	 * Keys are lowercased here but not in addDirectoryTableKeyValue, so "/Docs" is stored as
	 * "/docs".
	 */
	protected synchronized static boolean synchronizedAddDirectoryTableKeyValues(
			Properties p) {
		boolean r = false;

		if (fUserCount == 0) {
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				String val = p.getProperty(key);
				fDirectoryTable.put(key.toLowerCase(), val);
			}
			r = true;
		}
		return r;
	}

	public static synchronized Properties getDirectoryTable() {
		return fDirectoryTable;
	}

	public static void addMimeTableKeyValue(String key, String val) {
		while (synchronizedAddMimeTableKeyValue(key, val) == false) {
			Thread.yield();
		}
		fMimeTable.put(key, val);
	}

	protected synchronized static boolean synchronizedAddMimeTableKeyValue(
			String key, String val) {
		boolean r = false;

		if (fUserCount == 0) {
			fMimeTable.put(key, val);
			r = true;
		}

		return r;
	}

	public static String getMimeTableKeyValue(String key) {
		StringBuffer sb = new StringBuffer();
		while (synchronizedGetMimeTableKeyValue(key, sb) == false) {
			Thread.yield();
		}
		return sb.toString();
	}

	protected synchronized static boolean synchronizedGetMimeTableKeyValue(
			String key, StringBuffer sb) {
		boolean r = false;

		if (fUserCount == 0) {
			sb.append(fMimeTable.getProperty(key, ""));
			r = true;
		}

		return r;
	}

	public static void addMimeTableKeyValues(Properties p) {
		while (synchronizedAddMimeTableKeyValues(p) == false) {
			Thread.yield();
		}
	}

	protected synchronized static boolean synchronizedAddMimeTableKeyValues(
			Properties p) {
		boolean r = false;

		if (fUserCount == 0) {
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				String val = p.getProperty(key);
				fMimeTable.put(key, val);
			}
			r = true;
		}
		return r;
	}

	public static synchronized Properties getMimeTable() {
		return fMimeTable;
	}

	public static void addHandlerTableKeyValue(String key, String val) {
		while (synchronizedAddHandlerTableKeyValue(key, val) == false) {
			Thread.yield();
		}
	}

	public synchronized static boolean synchronizedAddHandlerTableKeyValue(
			String key, String val) {
		boolean r = false;

		if (fUserCount == 0) {
			fHandlerTable.put(key, val);
			r = true;
		}

		return r;
	}

	public static String getHandlerTableKeyValue(String key) {
		StringBuffer sb = new StringBuffer();
		while (synchronizedGetHandlerTableKeyValue(key, sb) == false) {
			Thread.yield();
		}
		return sb.toString();
	}

	public synchronized static boolean synchronizedGetHandlerTableKeyValue(
			String key, StringBuffer sb) {
		boolean r = false;

		if (fUserCount == 0) {
			sb.append(fHandlerTable.getProperty(key, ""));
			r = true;
		}

		return r;
	}

	/**
	 * Writes under the class lock without checking the user count, unlike the other bulk adders.
	 */
	public synchronized static void addHandlerTableKeyValues(Properties p) {
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			String val = p.getProperty(key);
			fHandlerTable.put(key, val);
		}
	}

	public synchronized static Properties getHandlerTable() {
		return fHandlerTable;
	}

	public synchronized static Properties getHandlerClasses() {
		return fHandlerClasses;
	}

	/**
	 * Adds ';' only when the current value is non-empty and lacks a trailing ';': "a" plus "b"
	 * gives "a;b", "a;" plus "b" also gives "a;b", and "" plus "b" gives "b".
	 */
	public synchronized static void addClassPrefix(String s) {
		if (fClassPrefix.length() > 0 && !fClassPrefix.endsWith(";")) {
			fClassPrefix += ";";
		}
		fClassPrefix += s;
		fServerVariables.put(CLASSPREFIX_KEY, fClassPrefix);
	}

	public synchronized static String getClassPrefix() {
		return fClassPrefix;
	}

	/**
	 * Replaces the whole list and keeps the server-variable copy in step.
	 */
	public synchronized static void setClassPrefix(String s) {
		fClassPrefix = s;
		fServerVariables.put(CLASSPREFIX_KEY, fClassPrefix);
	}

	/**
	 * Properties serves as a plain map here, so stored values need not be strings.
	 */
	public synchronized static void addApplicationObjects(String key, Object obj) {
		fApplicationObjects.put(key, obj);
	}

	public synchronized static Object getApplicationObjects(String key) {
		return fApplicationObjects.get(key);
	}

	public synchronized static void removeApplicationObject(String key) {
		fApplicationObjects.remove(key);
	}

	/**
	 * Loads the default handler before any MIME entry is resolved, so entries that fall back to it
	 * find it already cached.
	 */
	public synchronized static void initHandlerTable() {
		fHandlerClasses = new Properties();
		try {
			Class defaultHandler = Class.forName(DEFAULT_MIMETYPED_HANDLER);
			fHandlerClasses.put(DEFAULT_MIMETYPED_HANDLER, defaultHandler);
		} catch (Exception ex) {
			SimpleHttpd.debugOutput(ex);
		}

		// Empty or "default" selects the default handler; any other value is looked up in
		// fHandlerTable, and a missing or "default" result also falls back. For example, a MIME
		// value "jnlp" uses the class name stored under "jnlp" in fHandlerTable.
		Enumeration e = fMimeTable.keys();
		while (e.hasMoreElements()) {
			String s = e.nextElement().toString();
			String k = fMimeTable.getProperty(s, "");
			String cls;
			if (k.length() == 0 || k.equalsIgnoreCase("default")) {
				cls = DEFAULT_MIMETYPED_HANDLER;
			} else {
				cls = fHandlerTable.getProperty(k, "");
				if (cls.length() == 0 || cls.equalsIgnoreCase("default")) {
					cls = DEFAULT_MIMETYPED_HANDLER;
				}
			}
			// A class that loaded once is reused, so each class name is loaded with Class.forName
			// at most once per rebuild.
			Class hc = (Class) fHandlerClasses.get(cls);
			if (hc == null) {
				try {
					hc = Class.forName(cls);
					fHandlerClasses.put(cls, hc);
				} catch (Exception ex) {
					// Load failures are logged, except for the JnlpFilesHandler class name, whose
					// failure stays silent.
					if (!cls
							.equals("jp.co.cybelio.SimpleHttpd.JnlpFilesHandler")) {
						SimpleHttpd.debugOutput(ex);
					}
				}
			}
		}
	}

	/**
	 * Each call must be matched by decUserCount, or table access through the retry wrappers stays
	 * blocked.
	 */
	public synchronized static void incUserCount() {
		fUserCount++;
	}

	/**
	 * Clamped at zero so extra calls cannot push the count negative.
	 */
	public synchronized static void decUserCount() {
		fUserCount--;
		if (fUserCount < 0) {
			fUserCount = 0;
		}
	}

	/**
	 * Computes the version once and caches it, using only the digits of java.version before any
	 * '_'. "1.8.0_292" is cut to "1.8.0" and becomes the digit string "180". Shorter strings are
	 * padded with zeros to three digits, so "1.2" gives "120" and "17" gives "170".
	 */
	public static int getJavaVersion() {
		if (fJavaVersion < 0) {
			String v = System.getProperty("java.version", "0.0.0");
			int p, n;
			int i;
			char c;
			String s = "";
			p = v.indexOf("_");
			if (p >= 0) {
				v = v.substring(0, p);
			}
			n = v.length();
			for (i = 0; i < n; i++) {
				c = v.charAt(i);
				if (Character.isDigit(c)) {
					s += c;
				}
			}
			while (s.length() < 3) {
				s += "0";
			}
			fJavaVersion = Utils.StrToIntDef(s, 0);
		}
		return fJavaVersion;
	}

	/**
	 * Returns def unless the version number is at least 120. Otherwise it reads the jar's main
	 * manifest attributes and returns the JARFILE_VERSION_KEY value with double quotes turned into
	 * spaces and trimmed, so '"1.4"' gives "1.4". The jar is closed before the manifest is
	 * inspected, and the instanceof tests also reject null.
	 */
	public static String getJarManifestPackageVersion(File f, String def)
			throws Exception {

		String r = def;

		int jv = getJavaVersion();
		if (jv >= 120) {

			JarFile jf = new JarFile(f);
			Manifest mf;
			try {
				mf = jf.getManifest();
			} finally {
				jf.close();
			}
			if (mf instanceof Manifest) {
				Attributes at = mf.getMainAttributes();
				if (at instanceof Attributes) {
					String pv = at.getValue(JARFILE_VERSION_KEY);
					if (pv instanceof String) {
						pv = pv.replace('"', ' ');
						pv = pv.trim();
						r = pv;
					}
				}
			}
		}
		return r;
	}
}
