/*
 * Serves an HTML page named by the request's "name" parameter from the parent directory of the web
 * root, putting the request's HTML-escaped Accept-Language header in place of marker text.
 * doTransaction finds the base directory from the directory table, checks the name, reads the file
 * in the encoding found by SoProductMenuVersion70.getEncoding, splices in the header value and
 * sends the bytes. When any step fails it sends a 404 with no body.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import jp.co.cybelio.SimpleHttpd.util.Utils;

public class SoGetHtmlIndex extends ServerObject {

	public static String MARK_TAG = "%MARK_TAG%";

	public static String LANG_TAG = "%LANG_TAG%";

	private String fHtmlFile = "";

	private String fEncoding = "utf-8";

	private String fPathName = "";

	protected String fContent = "";

	protected String fInsert = "";

	/**
	 * Returns true whether the page or the 404 was sent.
	 */
	public boolean doTransaction() {
		boolean r = false;
		String s;
		String sCont = createContent();
		if (getParentPathNameOfWebRoot()) {
			String fn = fRequest.getQueryString().getProperty("name", "");
			if (!Utils.isEmptyString(fn) && !hasParentReference(fn)) {
				fHtmlFile = fPathName + fn;
				if (getHtml()) {
					// The first marker is replaced by the escaped header. A second marker is also
					// replaced when at least one character separates it from the first, so
					// "A%MARK_TAG%B%MARK_TAG%C" becomes A, value, B, value, C. A page with no
					// marker gets the 404.
					int p = fContent.indexOf(MARK_TAG);
					if (p >= 0) {
						s = fContent.substring(0, p);
						String s2 = fContent
								.substring(p + MARK_TAG.length());
						int lp = s2.indexOf(MARK_TAG);
						if (lp > 0) {
							String ls2pre = s2.substring(0, lp);
							String ls2app = s2.substring(lp
									+ MARK_TAG.length());
							s2 = ls2pre + sCont + ls2app;
						}
						s += sCont;
						s += s2;
						try {
							// The content length is the byte count in the file's own encoding, not
							// the character count.
							byte[] b = s.getBytes(fEncoding);
							fResponse.setContentLength(b.length);
							fResponse.setMimeString("text/html");
							fResponse.setStandardHeader();
							if (fResponse.sendHeader()) {
								if (fResponse.sendContent(b)) {
									r = true;
								}
							}

						} catch (Exception e) {
							SimpleHttpd.debugOutput("Could not response for request.");
							SimpleHttpd.debugOutput(e);
						}
					}
				}

			}
		}
		if (!r) {
			r = documentNotFound();
		}

		return true;
	}

	// Rejects requested names that climb out of the base directory via "..".
	protected static boolean hasParentReference(String name) {
		// Splits on both '/' and '\' so "a\..\b" is caught as well as "a/../b".
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) {
				return true;
			}
		}
		return false;
	}

	protected String createContent() {
		String s = fRequest.getHeaderKeyValue("ACCEPT_LANGUAGE");
		return escapeHtml(s);
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends to fContent instead of replacing it, ending each line with '\n'. Returns false when
	 * no encoding was found or the file could not be read.
	 */
	protected boolean getHtml() {
		boolean r = false;
		fEncoding = SoProductMenuVersion70.getEncoding(fHtmlFile);
		if (fEncoding instanceof String) {
			try (FileInputStream fs = new FileInputStream(fHtmlFile)) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						fs, fEncoding));
				while (true) {
					String s = br.readLine();
					if (!(s instanceof String)) {
						break;
					}
					fContent += s;
					fContent += "\n";
				}
				r = true;
			} catch (Exception e) {
				SimpleHttpd.debugOutput("Could not read base html file.");
				SimpleHttpd.debugOutput(e);
			}
		}
		return r;
	}

	/**
	 * The "/" entry must name an existing directory, and the base becomes its parent with a
	 * trailing separator: a web root of /srv/www gives /srv/ when Utils.getParentPathName returns
	 * /srv.
	 */
	protected boolean getParentPathNameOfWebRoot() {
		boolean r = false;
		Properties p = SimpleHttpdGlobals.getDirectoryTable();
		if (p instanceof Properties) {
			fPathName = p.getProperty("/");
			if (fPathName instanceof String) {
				File file = new File(fPathName);
				if (file.isDirectory()) {
					fPathName = Utils.getParentPathName(fPathName);
					if (fPathName instanceof String) {
						if (!fPathName.endsWith(File.separator)) {
							fPathName += File.separator;
						}
						r = true;
					}
				}

			}
		}
		return r;
	}

	/**
	 * Sends only a 404 header with zero content length.
	 */
	protected boolean documentNotFound() {
		try {
			fResponse.setContentLength(0L);
			fResponse.setMimeString("text/html");
			fResponse.setHttpError(404);
			fResponse.setStandardHeader();
			fResponse.sendHeader();
		} catch (Exception e) {
			SimpleHttpd.debugOutput(e);
		}
		return true;
	}

	public boolean readMySelf() {
		return false;
	}

	/**
	 * Reads lines as ISO-8859-1 and takes the value after "encoding=", or after "charset=" when
	 * the line lacks the first, matched case-insensitively. One leading quote is dropped and the
	 * value is cut at the first quote, apostrophe, '>', tab or space, so <meta charset="utf-8">
	 * yields utf-8. Returns null when no line matches or the file cannot be read.
	 */
	public static String getEncoding(String file) {
		String r = null;
		try (FileInputStream fs = new FileInputStream(file)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					fs, "8859_1"));
			while (true) {
				String s = br.readLine();
				String enc = "encoding=";
				if (s.toLowerCase().indexOf(enc) < 0) {
					enc = "charset=";
				}
				int p = s.toLowerCase().indexOf(enc);
				if (p >= 0) {
					s = s.substring(p + enc.length());
					if (s.startsWith("\"") || s.startsWith("'")) {
						s = s.substring(1);
					}
					p = s.indexOf("\"");
					if (p >= 0) {
						s = s.substring(0, p);
					}
					p = s.indexOf("'");
					if (p >= 0) {
						s = s.substring(0, p);
					}

					p = s.indexOf(">");
					if (p >= 0) {
						s = s.substring(0, p);
					}

					p = s.indexOf("\n");
					if (p >= 0) {
						s = s.substring(0, p);
					}

					p = s.indexOf("\t");
					if (p >= 0) {
						s = s.substring(0, p);
					}

					p = s.indexOf(" ");
					if (p >= 0) {
						s = s.substring(0, p);
					}

					r = s;
					break;

				}
			}
		} catch (Exception e) {
		}

		return r;
	}
}
