/*
 * Base for classes JavaClassHandler can load by name and run.
 */
package jp.co.cybelio.SimpleHttpd;

public abstract class ServerObject extends MimeTypedHandler {

    @Override
    public abstract boolean doTransaction();

    @Override
    public abstract boolean readMySelf();
}
