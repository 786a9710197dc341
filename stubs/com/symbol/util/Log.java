/*
 * Stand-in for the maker's logging library, which no registry serves: hands on to android.util.Log.
 */
package com.symbol.util;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
