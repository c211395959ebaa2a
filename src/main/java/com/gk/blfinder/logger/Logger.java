/*
 * Wraps android.util.Log so that each level's call writes only when the LOG constant is true.
 */
package com.gk.blfinder.logger;

import android.util.Log;

public class Logger {

    /**
     * With this false, every method here does nothing.
     */
    static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG) Log.i(tag, string);
    }

    public static void e(String tag, String string) {
        if (LOG) Log.e(tag, string);
    }

    public static void d(String tag, String string) {
        if (LOG) Log.d(tag, string);
    }

    public static void v(String tag, String string) {
        if (LOG) Log.v(tag, string);
    }

    public static void w(String tag, String string) {
        if (LOG) Log.w(tag, string);
    }


}
