/*
 * Passes an error message and its tag straight to Android's Log.e.
 */
package com.tendcloud.wd.adpld.utils;

import android.util.Log;

/**
 * 日志帮助类
 */
public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
