/*
 * Acts as a trampoline for notification taps. It reads the conversation id and the call flag,
 * clears that conversation's notification, and marks it entered unless call is true. It then
 * starts the main Activity with the same extras and finishes at once, whether it was just created
 * or received a new Intent.
 */
package com.pridefen.keepalive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 中转 Activity：通知被点击时启动本 Activity，
 * 处理会话通知后用新的 intent 启动主 Activity 并立即 finish。
 */
public class KeepAliveProxyActivity extends Activity {

    private static final String TAG = "KeepAliveProxy";

    /** 主 Activity 的全路径类名。 */
    private static final String MAIN_ACTIVITY = "io.dcloud.PandoraEntry";

    /** Intent extra 传会话 id */
    public static final String EXTRA_CONV_ID = "conv_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forward(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent keeps getIntent pointing at the newest tap.
        setIntent(newIntent);
        forward(newIntent);
        finish();
    }

    private void forward(Intent srcIntent) {
        String convId = srcIntent != null ? srcIntent.getStringExtra(EXTRA_CONV_ID) : null;
        boolean autoCall = srcIntent != null && srcIntent.getBooleanExtra("call", false);

        // 清掉该会话的系统通知
        if (convId != null && !convId.isEmpty()) {
            KeepAliveNotification.clearNotificationById(convId);
            // call=true 时不标记为已进入
            if (!autoCall) KeepAliveNotification.markEntered(convId);
        }

        try {
            Intent mainIntent = new Intent();
            mainIntent.setClassName(getPackageName(), MAIN_ACTIVITY);
            // setClassName targets the main Activity by name alone. CLEAR_TOP with SINGLE_TOP
            // reuses an existing instance, which receives the extras in onNewIntent instead of a
            // new copy being stacked.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (convId != null && !convId.isEmpty()) {
                mainIntent.putExtra(EXTRA_CONV_ID, convId);
            }
            if (autoCall) mainIntent.putExtra("call", true);
            startActivity(mainIntent);
        } catch (Exception e) {
            Logs.w(TAG, "forward fail", e);
        }
    }
}
