package jp.co.cybelio.SimpleHttpd;

/**
 * Test ServerObject: answers with the form and cookie values it was given, and sets the cookies
 * back.
 */
public class SoEchoRequest extends ServerObject {

	public boolean doTransaction() {
		String s = "a=" + fRequest.getFormKeyValue("a") + " b=" + fRequest.getFormKeyValue("b")
				+ " c1=" + fRequest.getCookieKeyValue("c1") + " c2=" + fRequest.getCookieKeyValue("c2");
		fResponse.setContentLength(s.length());
		fResponse.setCookieKeyValue("c1", fRequest.getCookieKeyValue("c1"));
		fResponse.setCookieKeyValue("c2", fRequest.getCookieKeyValue("c2"));
		fResponse.setStandardHeader();
		return fResponse.sendHeader() && fResponse.sendContent(s.getBytes());
	}

	public boolean readMySelf() {
		return false;
	}
}
