/*
 * Base for request handlers. It holds server variables, request and response, set through the
 * three-argument constructor or the setters. Subclasses must run the transaction and report
 * whether they read the request body themselves.
 */
package jp.co.cybelio.SimpleHttpd;

import java.util.Properties;

public abstract class MimeTypedHandler {

    protected Properties fServerVariables;
    protected HttpRequestObject fRequest;
    protected HttpResponseObject fResponse;

    /**
     * Leaves all three fields null, so the setters must be called before doTransaction.
     */
    public MimeTypedHandler() {

        this(null, null, null);
    }

    public MimeTypedHandler(Properties apVars, HttpRequestObject apReq,
        HttpResponseObject apRes) {

        fServerVariables = apVars;
        fRequest = apReq;
        fResponse = apRes;
    }

    public void setServerVariables(Properties apVars) {

        fServerVariables = apVars;
    }

    public Properties getServerVariables() {

        return fServerVariables;
    }

    public void setHttpRequestObject(HttpRequestObject apReq) {

        fRequest = apReq;
    }

    public HttpRequestObject getHttpRequestObject() {

        return fRequest;
    }

    public void setHttpResponseObject(HttpResponseObject apRes) {

        fResponse = apRes;
    }

    public HttpResponseObject getHttpResponseObject() {

        return fResponse;
    }

    public abstract boolean doTransaction();

    /**
     * In JavaClassHandler, false means the caller reads the body and parses form parameters first.
     */
    public abstract boolean readMySelf();
}
