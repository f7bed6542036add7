/*
 * Handles broadcasts registered in the manifest. A connectivity change only tells KeepAliveService
 * when a usable network exists. Boot completion and app replacement start the service with the
 * START action, and every other action is ignored.
 */
package com.pridefen.keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 静态广播接收器：开机 / app 升级后拉起保活服务；网络可用时通知服务。
 */
public class KeepAliveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // 网络变化：网络可用时通知服务
        if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (isNetworkAvailable(context)) {
                KeepAliveService.onNetworkAvailable();
            }
            // Returning here keeps a connectivity broadcast from falling through to the service
            // start.
            return;
        }
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        Intent start = new Intent(context, KeepAliveService.class);
        start.setAction("com.pridefen.keepalive.START");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // startForegroundService exists only from Android 8, so older versions use plain
                // startService.
                context.startForegroundService(start);
            } else {
                context.startService(start);
            }
        } catch (Exception e) {
            // 后台启动可能被系统限制，只打日志不重抛
            Logs.w("KeepAliveReceiver", "拉起保活服务失败(可能被后台启动限制): " + e.getMessage());
        }
    }

    private boolean isNetworkAvailable(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // From API 23 the active network counts only if it has a Wi-Fi, cellular or Ethernet
        // transport; other transports such as Bluetooth do not. Older versions rely on the
        // deprecated NetworkInfo connected flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.net.Network n = cm.getActiveNetwork();
            if (n == null) return false;
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET));
        } else {
            @SuppressWarnings("deprecation")
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
