/*
 * Forwards a tag and message to Android's Log at debug and warning level.
 */
package com.zendevo.tiyu20.rlog;

import android.util.Log;

public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
