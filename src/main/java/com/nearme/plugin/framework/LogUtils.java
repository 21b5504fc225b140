/*
 * Writes debug-level Logcat messages only while the static sDebug flag is set; the flag starts
 * off.
 */
package com.nearme.plugin.framework;

import android.util.Log;

/**
 * 插件框架日志，sDebug 打开时才输出
 */
public class LogUtils {
    public static boolean sDebug = false;

    public static void log(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }
}
