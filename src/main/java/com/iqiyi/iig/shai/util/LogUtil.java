/*
 * Wraps android.util.Log and drops messages below a global threshold. The threshold starts at
 * ERROR, so only LogE prints until setLogLevel lowers it.
 */
package com.iqiyi.iig.shai.util;

import android.util.Log;

public class LogUtil {

    public static int LOG_LEVEL = android.util.Log.ERROR;

    /**
     * Each method prints only when LOG_LEVEL is at or below its own level. Passing Log.DEBUG
     * therefore enables LogE, LogI and LogD, but not LogV.
     */
    public static void setLogLevel(int level){
        LOG_LEVEL = level;
    }

    public static void LogE(String tag, String msg){
        if(LOG_LEVEL<=Log.ERROR){
            android.util.Log.e(tag, msg);
        }
    }

    public static void LogD(String tag, String msg){
        if(LOG_LEVEL<=Log.DEBUG){
            android.util.Log.d(tag, msg);
        }
    }

    public static void LogI(String tag, String msg){
        if(LOG_LEVEL<=Log.INFO){
            android.util.Log.i(tag, msg);
        }
    }

    public static void LogV(String tag, String msg){
        if(LOG_LEVEL<=Log.VERBOSE){
            android.util.Log.v(tag, msg);
        }
    }
}
