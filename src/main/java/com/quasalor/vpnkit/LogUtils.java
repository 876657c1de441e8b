/*
 * Forwards each log call to the matching android.util.Log level, but only while the static
 * isPrintLog flag is true. The flag starts false, so nothing is logged until it is set. The class
 * holds only static methods, and its constructor throws.
 */
package com.quasalor.vpnkit;

import android.util.Log;

public class LogUtils {
    private LogUtils() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("u can't instantiate me...");
    }
    //是否需要打印bug，可以在application的onCreate函数里面初始化
    public static boolean isPrintLog;

    public static void  e(String TAG,String msg){
        if(isPrintLog)
        Log.e(TAG,msg);
    }
    public static void  d(String TAG,String msg){
        if(isPrintLog)
        Log.d(TAG,msg);
    }
    public static void  v(String TAG,String msg){
        if(isPrintLog)
        Log.v(TAG,msg);
    }
    public static void  w(String TAG,String msg){
        if(isPrintLog)
        Log.w(TAG,msg);
    }
    public static void  i(String TAG,String msg){
        if(isPrintLog)
        Log.i(TAG,msg);
    }

}
