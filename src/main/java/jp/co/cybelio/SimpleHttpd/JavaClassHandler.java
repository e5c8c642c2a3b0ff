/*
 * Maps a request path to a Java class and runs it as a ServerObject. The extension is stripped,
 * and the name is tried under each semicolon-separated package prefix from the server variables,
 * then with no prefix. If the loaded class's instance is a ServerObject that does not read its own
 * body, this handler first reads CONTENT_LENGTH bytes and parses form parameters. It then hands
 * over the shared variables, request and response, and returns the object's result. Any exception
 * while instantiating or reading yields false.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.IOException;

public class JavaClassHandler extends MimeTypedHandler {

    @Override
    public boolean doTransaction() {

        //セットアップ
        boolean r = false;
        String prefix = fServerVariables.getProperty(SimpleHttpdGlobals.CLASSPREFIX_KEY, "");
        String clsname = fRequest.getHeaderKeyValue("PATH_NAME");
        // Only the last dot counts: "Hello.class" becomes "Hello", while "a.b.cls" becomes "a.b".
        int i = clsname.lastIndexOf('.');
        if (i >= 0)
            clsname = clsname.substring(0, i);
        //クラス名を探す
        String clsmap = "";
        Class clsobj = null;
        // With prefix "com.a;org.b", this tries "com.a.Hello" and then "org.b.Hello", stopping at
        // the first class that loads.
        while (prefix.length() > 0) {
            int n = prefix.indexOf(';');
            if (n >= 0) {
                clsmap = prefix.substring(0, n);
                prefix = prefix.substring(n + 1);
            } else {
                clsmap = prefix;
                prefix = "";
            }
            try {
                clsobj = Class.forName(clsmap + "." + clsname);
                if (clsobj instanceof Class) {
                    //クラスが見つかった
                    break;
                } else {
                    continue;
                }
            } catch (Exception ex) {
                //見つからなかった
                SimpleHttpd.debugOutput("Class not found. : " + clsmap);
                // Keeps clsobj null after a failed load so the no-prefix fallback below still
                // runs.
                clsobj = null;
            }
        }
        // Reached when the prefix list is empty or no prefixed name loaded.
        if (clsobj == null) {
            try {
                //プレフィックスなしで探す
                clsobj = Class.forName(clsname);
            } catch (Exception ex) {
                //見つからないのだ
                SimpleHttpd.debugOutput("Class not found. : " + clsmap);
                clsobj = null;
            }
        }
        if ((clsobj instanceof Class) == true) {
            SimpleHttpd.debugOutput("Class was found. : " + clsmap);
            try {
                Object obj = clsobj.newInstance();
                if ((obj instanceof ServerObject) == true) {
                    ServerObject srv = (ServerObject) obj;
                    // False means this handler must read the body; a missing CONTENT_LENGTH counts
                    // as 0, so nothing is read.
                    if (srv.readMySelf() == false) {
                        int cl = Integer.parseInt(
                            fRequest.getHeaderCollection().getProperty("CONTENT_LENGTH", "0"));
                        // The exception is caught below, so an oversized body makes the method
                        // return false.
                        if (cl > HttpResolver.MAX_CONTENT_LEN) {
                            throw new IOException("Content-length too large : " + cl);
                        }
                        if (cl > 0) {
                            // The buffer is resized first so readFully has room for exactly cl
                            // bytes.
                            fRequest.getDataBuffer().setLength(cl);
                            byte[] dbuf = fRequest.getDataBuffer().getBuffer();
                            fRequest.getDataInputStream().readFully(dbuf, 0, cl);
                            fRequest.fResolver.setFormParameters();
                        }
                    }
                    // Objects made by newInstance start with null fields, so all three must be set
                    // before doTransaction.
                    srv.setServerVariables(fServerVariables);
                    srv.setHttpRequestObject(fRequest);
                    srv.setHttpResponseObject(fResponse);
                    r = srv.doTransaction();
                }
            } catch (Exception ignore) {
            }
        }
        return r;
    }

    /**
     * Returns true, the same flag that at the body-reading step above makes a handler read the
     * request body itself.
     */
    @Override
    public boolean readMySelf() {

        return true;
    }
}
