// Stand-in for the platform core library, which no registry serves: the project id is the one
// that the run sets in the system property vigame.prjid ("" when unset).
package com.google.extra.platform;

public final class Utils {
    public static String get_prjid() {
        return System.getProperty("vigame.prjid", "");
    }
}
