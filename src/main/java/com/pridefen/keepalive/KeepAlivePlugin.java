/*
 * Bridges JS calls from a uni-app page to the native keep-alive side. Most methods read the page
 * Context from mUniSDKInstance. They then either send KeepAliveService an Intent with a START,
 * STOP, CONNECT or DISCONNECT action, or forward to helpers for notifications, badges, the
 * keyboard background and the input menu. Events go back to JS through static fire* methods, which
 * reach callbacks stored earlier by onStatus, onMessage, onInputMenu or pickAndCopyFile. The
 * per-conversation notification methods do nothing until startService, setBadgeNumber or
 * notifySystem has created mNotify.
 */
package com.pridefen.keepalive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 保活插件（UniModule）。
 * <p>负责：拉起前台保活服务、连接/断开、推送状态/业务消息给 JS、系统通知与角标、
 * 键盘背景、输入菜单、电池优化豁免、文件选择。
 */
public class KeepAlivePlugin extends UniModule {
    private static final String TAG = "KeepAlivePlugin";
    public static final String EVENT_STATUS = "onStatus";
    public static final String EVENT_MESSAGE = "onMessage";

    /**
     * Set by onStatus and read only by the static fireStatus; a later onStatus call, from any
     * plugin object, replaces the earlier callback.
     */
    private static UniJSCallback sStatusCallback;

    /** 输入菜单回调。 */
    private static UniJSCallback sInputMenuCallback;
    /**
     * Set by onMessage; fireMessage delivers nothing while it is null, and isMessageCallbackAlive
     * reports only whether it has been set. Static like sStatusCallback, so a plugin object that a
     * later page constructs does not cut the first page off.
     */
    private static UniJSCallback sMessageCallback;
    /**
     * Created lazily. startService always replaces it with a new helper, while setBadgeNumber and
     * notifySystem create one only when it is still null.
     */
    private KeepAliveNotification mNotify;

    /**
     * Overwritten by every construction, so getInstance always returns the newest plugin object.
     */
    private static KeepAlivePlugin sInstance;

    /** 文件选择回调，按 reqId 存放 */
    private static final Map<String, UniJSCallback> sFilePickCallbacks = new ConcurrentHashMap<>();

    /**
     * Registers this object as sInstance, which getInstance returns.
     */
    public KeepAlivePlugin() {
        sInstance = this;
    }

    /** 最近创建的插件实例 */
    public static KeepAlivePlugin getInstance() {
        return sInstance;
    }

    /** 是否已注册消息回调 */
    boolean isMessageCallbackAlive() {
        return sMessageCallback != null;
    }

    /** JS 调用：启动前台保活服务 */
    @UniJSMethod(uiThread = true)
    public void startService() {
        // A null uni instance or Context stops here, before any permission request, notification
        // setup or service start.
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) {
            Logs.w(TAG, "startService: ctx==null（UI 线程未绑定），放弃启动");
            return;
        }
        // The application Context is used for the service Intent and for looking up the icon, so
        // the started service is not tied to the page Context.
        Context appCtx = ctx.getApplicationContext();
        // Asked before the service starts so its foreground notification can be shown on API 33+.
        // The request is asynchronous, and the service starts without waiting for the answer.
        ensureNotifyPermission(ctx);
        // Each call builds a new notification helper and drops the previous one.
        mNotify = new KeepAliveNotification(this);
        // 通知图标用应用图标
        mNotify.setIcon(KeepAliveService.getAppIconRes(appCtx));
        Intent i = new Intent(appCtx, KeepAliveService.class);
        i.setAction("com.pridefen.keepalive.START");
        // startForegroundService allows a start while the app is in the background on Android 8+,
        // and it requires the service to call startForeground soon after it starts.
        ContextCompat.startForegroundService(appCtx, i);
    }

    /** 当前 uni 实例的 Context，无则返回 null */
    Context getContext() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            return mUniSDKInstance.getContext();
        }
        return null;
    }

    /**
     * JS 调用：修正键盘背景。
     * 非 Activity ctx 跳过。
     */
    @UniJSMethod(uiThread = true)
    public void fixKeyboardBg() {
        try {
            if (mUniSDKInstance == null) return;
            Context ctx = mUniSDKInstance.getContext();
            // KeyboardBgFix.apply needs an Activity, so a null or non-Activity Context is logged
            // and skipped. The catch below keeps any failure from reaching the JS caller.
            if (!(ctx instanceof Activity)) {
                Logs.w(TAG, "fixKeyboardBg: ctx 非 Activity（" + (ctx == null ? "null" : ctx.getClass().getSimpleName()) + "），跳过");
                return;
            }
            KeyboardBgFix.apply((Activity) ctx);
        } catch (Exception e) {
            Logs.w(TAG, "fixKeyboardBg 异常 " + e);
        }
    }

    /**
     * JS 调用：开启/关闭输入菜单屏蔽。
     * @param on true=开启，false=关闭
     */
    @UniJSMethod(uiThread = true)
    public void disableInputMenu(boolean on) {
        try {
            if (mUniSDKInstance != null) {
                Context ctx = mUniSDKInstance.getContext();
                // A non-Activity Context is skipped silently here, unlike fixKeyboardBg, which
                // logs it.
                if (ctx instanceof Activity) InputMenuBlocker.set((Activity) ctx, on);
            }
        } catch (Exception e) {
            Logs.w(TAG, "disableInputMenu 异常 " + e);
        }
    }

    /** Android 13+ 申请 POST_NOTIFICATIONS（非 Activity ctx 时不申请） */
    private void ensureNotifyPermission(Context ctx) {
        // Below API 33 posting notifications needs no runtime grant, so the whole check is
        // skipped.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ctx instanceof Activity) {
                // Only an Activity can show the permission dialog. 1001 is the request code, and
                // the result is not waited for.
                ActivityCompat.requestPermissions((Activity) ctx,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
            // 否则 no-op
        }
    }

    /** JS 调用：停止服务 */
    @UniJSMethod(uiThread = true)
    public void stopService() {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) return;
        Context appCtx = ctx.getApplicationContext();
        Intent i = new Intent(appCtx, KeepAliveService.class);
        i.setAction("com.pridefen.keepalive.STOP");
        // STOP is sent with plain startService, so it places no foreground obligation on the
        // service.
        appCtx.startService(i);
    }

    /** JS 调用：连接 */
    @UniJSMethod(uiThread = true)
    public void connect(String url, String device) {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) {
            Logs.w(TAG, "connect: ctx==null，放弃");
            return;
        }
        Context appCtx = ctx.getApplicationContext();
        Intent i = new Intent(appCtx, KeepAliveService.class);
        i.setAction("com.pridefen.keepalive.CONNECT");
        i.putExtra("url", url);
        i.putExtra("device", device);
        // url and device travel as Intent extras. Because CONNECT uses startForegroundService, it
        // can also start the service when startService was never called.
        ContextCompat.startForegroundService(appCtx, i);
    }

    /** JS 调用：主动断开 */
    @UniJSMethod(uiThread = true)
    public void disconnect() {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) return;
        Intent i = new Intent(ctx.getApplicationContext(), KeepAliveService.class);
        i.setAction("com.pridefen.keepalive.DISCONNECT");
        // DISCONNECT, like STOP, uses plain startService on the application Context.
        ctx.getApplicationContext().startService(i);
    }

    /** JS 调用：发送帧（不在 UI 线程执行） */
    @UniJSMethod(uiThread = false)
    public void send(String frameJson) {
        // uiThread = false keeps frame sending off the UI thread. The frame goes straight to
        // KeepAliveService's static sendFrame with no Context check.
        KeepAliveService.sendFrame(frameJson);
    }

    /**
     * JS 调用：设置系统角标（JS 算好未读总数后传入）
     * <p>负数按 0 处理；更新通知角标和桌面角标。
     */
    @UniJSMethod(uiThread = false)
    public void setBadgeNumber(int total) {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) return;
        // Negative totals are clamped: total -3 gives sum 0, while total 5 stays 5.
        int sum = Math.max(0, total);

        // 1) 通知角标
        if (mNotify == null) {
            // Creating the helper here lets the notification badge update even if startService
            // never ran.
            mNotify = new KeepAliveNotification(this);
            mNotify.setIcon(KeepAliveService.getAppIconRes(ctx));
        }
        mNotify.refreshBadge(sum);

        // 2) 桌面角标
        KeepAliveBadge.applyBadge(ctx, sum);
    }

    /** JS 调：查询是否已加入电池优化白名单 */
    @UniJSMethod(uiThread = true)
    public void isIgnoringBatteryOptimizations(UniJSCallback cb) {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        // Defaults to false when there is no Context or PowerManager, so the callback still gets a
        // definite answer.
        boolean ignoring = false;
        if (ctx != null) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) ignoring = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        }
        if (cb != null) {
            try {
                JSONObject r = new JSONObject();
                r.put("ignoring", ignoring);
                cb.invoke(r);
            } catch (Exception e) {
                // If building the result fails, the callback still fires with an empty object, so
                // JS receives a reply either way.
                cb.invoke(new JSONObject());
            }
        }
    }

    /** JS 调：弹系统对话框让用户加入忽略电池优化 */
    @UniJSMethod(uiThread = true)
    public void requestIgnoreBatteryOptimizations() {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) return;
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI aims the system dialog at this app. FLAG_ACTIVITY_NEW_TASK is needed
        // because ctx may not be an Activity.
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (Exception e) {
            // 对话框拉起失败 -> 跳设置页面
            try {
                // The fallback opens the general battery-optimization list, where the user has to
                // find the app themselves.
                Intent s = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(s);
            } catch (Exception e2) {
                Logs.w(TAG, "requestIgnoreBatteryOptimizations: 跳转失败 " + e2.getMessage());
            }
        }
    }

    /**
     * JS 调：发系统通知。
     * <p>参数：{title, content, badge}
     */
    @UniJSMethod(uiThread = false)
    public void notifySystem(String jsonParams) {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) return;
        if (mNotify == null) {
            mNotify = new KeepAliveNotification(this);
            mNotify.setIcon(KeepAliveService.getAppIconRes(ctx));
        }
        try {
            // A null argument parses as an empty object, so every field takes its default. badge
            // is then clamped to 0 or more, and the raw string is also passed on unchanged.
            JSONObject p = new JSONObject(jsonParams == null ? "{}" : jsonParams);
            String title = p.optString("title", "系统通知");
            String content = p.optString("content", "收到一条新消息");
            int badge = p.optInt("badge", 0);
            badge = Math.max(0, badge);
            mNotify.notifySystem(title, content, jsonParams, badge);
        } catch (Exception e) {
            Logs.w(TAG, "notifySystem 解析失败 " + e.getMessage());
        }
    }

    /**
     * JS 调用：拉起文件选择 Activity。
     * <p>异步：结果通过 {@link #fireFilePick(String reqId, JSONObject payload)} 回调给 JS。
     *
     * @param callback uni-app 形式 callback
     */
    @UniJSMethod(uiThread = true)
    public void pickAndCopyFile(UniJSCallback callback) {
        // With no callback, no picker is started, since the result would have nowhere to go.
        if (callback == null) return;
        // A random UUID keys the callback in the static map. The picker Activity receives it as
        // the reqId extra, and results are routed back by that id through fireFilePick.
        String reqId = java.util.UUID.randomUUID().toString();
        // Stored before the Context check so even the immediate error results below travel through
        // fireFilePick, which then removes the entry.
        sFilePickCallbacks.put(reqId, callback);
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) {
            Logs.w(TAG, "pickAndCopyFile: ctx==null");
            fireFilePick(reqId, filePickResult("error", null, null, 0, "获取上下文失败"));
            return;
        }
        try {
            Intent i = new Intent(ctx, KeepAliveFilePickerActivity.class);
            // NEW_TASK lets the picker start from a Context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("reqId", reqId);
            ctx.startActivity(i);
        } catch (Exception e) {
            Logs.e(TAG, "pickAndCopyFile startActivity fail", e);
            fireFilePick(reqId, filePickResult("error", null, null, 0, "启动文件选择器失败"));
        }
    }

    /** 文件选择结果：（reqId, payload JSON）→ JS callback。progress 时保留回调，其它类型回调后删除 */
    static void fireFilePick(String reqId, JSONObject payload) {
        // A payload of type progress keeps the entry so later updates reach the same callback. Any
        // other type ends the request and removes it, and a null payload has an empty type, so it
        // also ends the request.
        if (reqId == null) return;
        UniJSCallback cb = sFilePickCallbacks.get(reqId);
        if (cb == null) {
            Logs.w(TAG, "fireFilePick 回调为空 reqId=" + reqId + " 已丢弃：" +
                    (payload == null ? "null" : payload.toString()));
            return;
        }
        try {
            String type = payload == null ? "" : payload.optString("type", "");
            // invokeAndKeepAlive is used every time so the JS function stays callable for repeated
            // progress updates.
            cb.invokeAndKeepAlive(payload == null ? null : payload.toString());
            if (!"progress".equals(type)) sFilePickCallbacks.remove(reqId);
        } catch (Exception e) {
            Logs.w(TAG, "fireFilePick fail", e);
            // A failed delivery drops the entry, so that reqId gets no further results.
            sFilePickCallbacks.remove(reqId);
        }
    }

    /**
     * Builds the payload fireFilePick reads. type is always set, and other keys only when present;
     * a size of 0 or less is left out, so the error results above carry only type and message.
     */
    private static JSONObject filePickResult(String type, String path, String name, long size, String error) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            if (path != null) o.put("path", path);
            if (name != null) o.put("name", name);
            if (size > 0) o.put("size", size);
            if (error != null) o.put("message", error);
        } catch (Exception ignored) { }
        return o;
    }

    /** JS 监听：订阅连接状态事件 */
    @UniJSMethod(uiThread = true)
    public void onStatus(UniJSCallback cb) {
        sStatusCallback = cb;
    }

    /** JS 监听：订阅业务消息推送 */
    @UniJSMethod(uiThread = true)
    public void onMessage(UniJSCallback cb) {
        sMessageCallback = cb;
    }

    /**
     * JS 调用：订阅输入菜单事件。
     */
    @UniJSMethod(uiThread = true)
    public void onInputMenu(UniJSCallback cb) {
        // Held statically, like the status and message callbacks.
        sInputMenuCallback = cb;
    }

    /** 菜单事件 → JS */
    static void fireInputMenu(String type) {
        // Read once into a local so a concurrent onInputMenu cannot change it between the null
        // check and the call.
        UniJSCallback cb = sInputMenuCallback;
        if (cb == null) return;
        try {
            cb.invokeAndKeepAlive(type);
        } catch (Exception e) {
            Logs.w(TAG, "fireInputMenu fail " + e);
        }
    }

    /** 菜单事件带选区 → JS："type|start,end"；start<0 时只传 type */
    static void fireInputMenuWithSel(String type, int start, int end) {
        UniJSCallback cb = sInputMenuCallback;
        if (cb == null) return;
        try {
            // Example: type paste with start 2 and end 5 sends paste|2,5, while start -1 sends
            // just paste.
            cb.invokeAndKeepAlive(start >= 0 ? (type + "|" + start + "," + end) : type);
        } catch (Exception e) {
            Logs.w(TAG, "fireInputMenuWithSel fail " + e);
        }
    }

    /**
     * JS 调用：设置输入框区域。
     */
    @UniJSMethod(uiThread = true)
    public void setInputRect(double left, double top, double right, double bottom) {
        try {
            if (mUniSDKInstance == null) return;
            // The Context is passed as is, even when it is not an Activity; InputMenuBlocker
            // decides what to do with it.
            InputMenuBlocker.setInputRect(mUniSDKInstance.getContext(), left, top, right, bottom);
        } catch (Exception e) {
            Logs.w(TAG, "setInputRect 异常 " + e);
        }
    }

    /**
     * JS 调用：本地浮动菜单开/关。
     */
    @UniJSMethod(uiThread = true)
    public void setMenuOpen(boolean on) {
        try {
            if (mUniSDKInstance == null) return;
            InputMenuBlocker.setMenuOpen(on, mUniSDKInstance.getContext());
        } catch (Exception e) {
            Logs.w(TAG, "setMenuOpen 异常 " + e);
        }
    }

    /**
     * JS 调用：开/关 no-IME 模式。
     */
    @UniJSMethod(uiThread = true)
    public void setNoIme(boolean on) {
        try {
            if (mUniSDKInstance == null) return;
            InputMenuBlocker.setNoIme(on, mUniSDKInstance.getContext());
        } catch (Exception e) {
            Logs.w(TAG, "setNoIme 异常 " + e);
        }
    }

    /**
     * JS 调用：同步键盘关闭/打开状态。
     */
    @UniJSMethod(uiThread = true)
    public void setKbdClosed(boolean on) {
        try {
            // Only static blocker state is updated, so no uni instance or Context is needed.
            InputMenuBlocker.setKbdClosed(on);
        } catch (Exception e) {
            Logs.w(TAG, "setKbdClosed 异常 " + e);
        }
    }

    /**
     * JS 调用：同步「输入框是否有字」到 InputMenuBlocker。
     */
    @UniJSMethod(uiThread = true)
    public void setLongPressHasText(boolean has) {
        try {
            // Like setKbdClosed, this runs even when mUniSDKInstance is null.
            InputMenuBlocker.setLongPressHasText(has);
        } catch (Exception e) {
            Logs.w(TAG, "setLongPressHasText 异常 " + e);
        }
    }

    /**
     * JS 调用：开/关菜单守护（仅 Activity ctx）。
     */
    @UniJSMethod(uiThread = true)
    public void setMenuGuard(boolean on) {
        try {
            if (mUniSDKInstance == null) return;
            Context ctx = mUniSDKInstance.getContext();
            // The guard needs an Activity; any other Context returns without effect.
            if (!(ctx instanceof Activity)) return;
            InputMenuBlocker.setMenuGuard((Activity) ctx, on);
        } catch (Exception e) {
            Logs.w(TAG, "setMenuGuard 异常 " + e);
        }
    }

    /** 取 IME TextView 选区 {start, end}，取不到时回调 null。 */
    @UniJSMethod(uiThread = true)
    public void getSelection(UniJSCallback cb) {
        if (cb == null) return;
        try {
            // Every failure path answers null, while success sends a JSON string such as
            // {"start":2,"end":5}, not an object.
            if (mUniSDKInstance == null) { cb.invoke(null); return; }
            Context ctx = mUniSDKInstance.getContext();
            android.widget.TextView tv = (ctx instanceof Activity) ? InputMenuBlocker.findImeTextView((Activity) ctx) : null;
            if (tv == null) { cb.invoke(null); return; }
            JSONObject r = new JSONObject();
            r.put("start", tv.getSelectionStart());
            r.put("end", tv.getSelectionEnd());
            cb.invoke(r.toString());
        } catch (Exception e) {
            Logs.w(TAG, "getSelection 异常 " + e);
            // Wrapped again so an error in the fallback reply cannot escape the bridge call.
            try { cb.invoke(null); } catch (Exception ignored) {}
        }
    }

    /**
     * 设置会话的通知配置。
     */
    @UniJSMethod
    public void setNotificationConv(String jsonParams) {
        // Silently ignored until mNotify exists; the four methods below follow the same rule.
        if (mNotify == null) return;
        mNotify.setNotificationConv(parseParams(jsonParams));
    }

    /**
     * 按会话发带未读数的通知。
     */
    @UniJSMethod
    public void notifyWithUnread(String jsonParams) {
        if (mNotify == null) return;
        mNotify.notifyWithUnread(parseParams(jsonParams));
    }

    /**
     * 发消息通知。
     */
    @UniJSMethod
    public void showMessageNotification(String jsonParams) {
        if (mNotify == null) return;
        mNotify.showMessageNotification(parseParams(jsonParams));
    }

    /**
     * 清除指定通知。
     */
    @UniJSMethod
    public void clearNotification(String jsonParams) {
        if (mNotify == null) return;
        mNotify.clearNotification(parseParams(jsonParams));
    }

    /**
     * 清除所有通知。
     */
    @UniJSMethod
    public void clearAllNotifications(String jsonParams) {
        if (mNotify == null) return;
        mNotify.clearAllNotifications(parseParams(jsonParams));
    }

    private JSONObject parseParams(String jsonParams) {
        // Null, empty or malformed input all become an empty JSONObject, so the notification
        // helper never receives null from here.
        if (jsonParams == null || jsonParams.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(jsonParams);
        } catch (Exception e) {
            Logs.w(TAG, "parseParams 解析失败: " + jsonParams + " e=" + e);
            return new JSONObject();
        }
    }

    /** 触发状态事件 → JS */
    static void fireStatus(String status) {
        // The callback is copied to a local so a concurrent onStatus cannot swap it between the
        // check and the call. invokeAndKeepAlive lets the same callback receive every later
        // status.
        UniJSCallback cb = sStatusCallback;
        if (cb != null) {
            cb.invokeAndKeepAlive(status);
        }
    }

    /** 触发业务消息 → JS */
    static void fireMessage(String payload) {
        UniJSCallback cb = sMessageCallback;
        if (cb != null) {
            cb.invokeAndKeepAlive(payload);
        }
    }
}
