/*
 * Parses command-line flags: -D enables console output, -E sets the environment directory and -G
 * sets the GC thread interval. Without -E the directory falls back to the parent folder of the
 * module file. isOk reports whether any directory was obtained.
 */
package jp.co.cybelio.SimpleHttpd;

import java.io.File;

import jp.co.cybelio.SimpleHttpd.util.Utils;

class ParamResolver {

    public String fEnvDir = "";

    public boolean fConsoleOutMode = false;

    /**
     * Copied from GCThread.INTERVAL when the object is built, before any -G argument is parsed.
     */
    public long fGCInterval = GCThread.INTERVAL;

    public ParamResolver(String[] args) {

        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            if (s.startsWith("-D")) {
                fConsoleOutMode = true;
                continue;
            }
            // The rest of the argument is the directory, so "-Econf" gives "conf"; a later -E
            // overrides an earlier one.
            if (s.startsWith("-E")) {
                fEnvDir = s.substring(2);
                continue;
            }
            if (s.startsWith("-G")) {
                // "-G5000" sets 5000; a non-numeric or negative value leaves the interval
                // unchanged.
                s = s.substring(2);
                long l = -1;
                try {
                    l = Long.parseLong(s);
                } catch (Throwable t) {
                    l = -1;
                }
                if (l >= 0) {
                    GCThread.INTERVAL = l;
                }
                continue;
            }
        }
        if (fEnvDir.length() == 0) {
            File f = Utils.getModuleFileName(getClass());
            if (f != null) {
                fEnvDir = f.getParent();
            }
        }
    }

    public boolean isOk() {

        boolean r = false;
        if (!fEnvDir.equals("")) {
            r = true;
        }
        return r;
    }

}
