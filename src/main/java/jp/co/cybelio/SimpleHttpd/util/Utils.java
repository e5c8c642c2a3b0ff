package jp.co.cybelio.SimpleHttpd.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Utils {

	/**
	 * The jar file or class folder the class was loaded from, or null when unknown.
	 */
	public static File getModuleFileName(Class cls) {
		try {
			CodeSource cs = cls.getProtectionDomain().getCodeSource();
			if (cs != null) {
				return new File(cs.getLocation().toURI());
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static void addPropertiesFromFile(Properties p, String file) throws IOException {
		FileInputStream fs = new FileInputStream(file);
		try {
			p.load(fs);
		} finally {
			fs.close();
		}
	}

	/**
	 * The file's time as an HTTP date, e.g. "Fri, 18 Dec 2026 00:31:34 GMT".
	 */
	public static String getLastModifiedString(File f) {
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date(f.lastModified()));
	}

	public static int StrToIntDef(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean isEmptyString(String s) {
		return (s == null) || (s.length() == 0);
	}

	/**
	 * The parent folder of a folder path, a relative one resolved from the working folder; null
	 * when it has none.
	 */
	public static String getParentPathName(String path) {
		return new File(path).getAbsoluteFile().getParent();
	}

	public static SAXParser newSAXParser() throws Exception {
		return SAXParserFactory.newInstance().newSAXParser();
	}
}
