/*
 * Restarts the app. startReboot starts this service, and onCreate posts a task 10 ms later that
 * launches SplashActivity as a fresh launcher task and then stops the service. Stopping runs
 * onDestroy, which schedules System.exit(0) one second later on the same handler, so the process
 * ends only after the new activity start has been requested.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;

import com.bririrex.app.ui.activity.SplashActivity;

import java.io.Serializable;
import java.util.Map;

/**app重启服务
 * 
 *
 */
public class RebootService extends Service{
    /**
     * Created in onCreate and bound to that thread's looper; both delayed tasks run through it, so
     * onDestroy relies on onCreate having set it.
     */
    Handler handler;
    
    /**
     * stopSelf must come after the launch: it triggers onDestroy, whose delayed exit would
     * otherwise race the activity start.
     */
    private void relaunchApp() {
        
        launchMainActivity(this, null);
        
        stopSelf();
    }
    
    public static void startReboot(Context context) {
        // A null context is ignored and no reboot happens.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, RebootService.class);
        context.startService(intent);
    }
    
    /** 主动跳到APP初始界面 */
    public static void launchMainActivity(Context context, Map<String, Object> params) {
        // NEW_TASK is required because the caller may be a Service, such as this one. The explicit
        // component always targets SplashActivity. Map values are tested in order, so an object
        // that is both Parcelable and Serializable goes in as Parcelable. A null value, or one of
        // none of the listed types, is skipped. An empty or null map adds no extras.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String pkgName = context.getPackageName();
        String clazzName = SplashActivity.class.getName();
        ComponentName componentName = new ComponentName(pkgName, clazzName);
        intent.setComponent(componentName);
        if (params != null)
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) intent.putExtra(entry.getKey(), (Integer) value);
                else if (value instanceof Short) intent.putExtra(entry.getKey(), (Short) value);
                else if (value instanceof Long) intent.putExtra(entry.getKey(), (Long) value);
                else if (value instanceof Byte) intent.putExtra(entry.getKey(), (Byte) value);
                else if (value instanceof Boolean) intent.putExtra(entry.getKey(), (Boolean) value);
                else if (value instanceof String) intent.putExtra(entry.getKey(), (String) value);
                else if (value instanceof Parcelable) intent.putExtra(entry.getKey(), (Parcelable) value);
                else if (value instanceof Serializable) intent.putExtra(entry.getKey(), (Serializable) value);
            }
        context.startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                relaunchApp();                
            }
        }, 10);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 1000);        
    }
}
