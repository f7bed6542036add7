/*
 * Log helper used by every class of this module; each call goes straight to android.util.Log.
 */
package com.pridefen.keepalive;

import android.util.Log;

/**
 * 日志：转发到 android.util.Log。
 */
final class Logs {

    private Logs() {
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
