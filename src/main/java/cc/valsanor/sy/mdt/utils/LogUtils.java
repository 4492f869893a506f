package cc.valsanor.sy.mdt.utils;

import android.util.Log;

import cc.valsanor.sy.mdt.BuildConfig;

/**
 * Log 日志
 */

public class LogUtils {

    public static void e(String msg){
        // This writes only when BuildConfig.DEBUG is true, and it logs at warn level.
        if(BuildConfig.DEBUG){
            Log.w("BleSdkLog打印: (MDT)",msg);
        }
    }
}
