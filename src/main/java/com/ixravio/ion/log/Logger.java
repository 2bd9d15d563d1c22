package com.ixravio.ion.log;

import android.util.Log;

/**
 * The app's logger; it writes to {@link Log}.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
