/*
 * Thin wrappers over android.util.Log that put every message under the one TAG that tests search.
 */
package com.zentatix.bt;

import android.util.Log;

/**
 * 日志工具类：所有日志都以同一个TAG输出
 */
public class LogUtil {
    public static final String TAG = "ZentatixBT";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
