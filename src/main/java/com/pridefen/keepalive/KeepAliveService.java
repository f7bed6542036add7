/*
 * Runs an Android foreground service that keeps one WebSocket connection open, forwards its status
 * and every text frame to KeepAlivePlugin, and raises local notifications for chat messages and
 * incoming calls while the app is in the background. Intents drive it: ACTION_START shows the
 * ongoing notification, ACTION_CONNECT stores the url and device and connects, ACTION_DISCONNECT
 * marks a user disconnect and closes, and ACTION_STOP ends the service. A static sInstance lets
 * static helpers such as onNetworkAvailable and sendFrame reach the live service. Failures go
 * through scheduleReconnect, whose exponential delay is reset when a socket opens, and a partial
 * wake lock is held from connect until close or failure. Both timers run on one main-looper
 * Handler, so removing a Runnable cancels its single pending post.
 */
package com.pridefen.keepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * 后台常驻服务
 *
 * 包含：
 * - 前台服务（常驻通知栏）
 * - WebSocket 长连接管理
 * - 心跳保活
 * - 指数退避重连
 * - 新消息本地通知触发
 */
public class KeepAliveService extends Service {

    private static final String TAG = "KeepAliveService";

    /**
     * Intent actions handled in onStartCommand; any other action leaves state untouched and still
     * returns START_STICKY.
     */
    public static final String ACTION_START = "com.pridefen.keepalive.START";
    public static final String ACTION_STOP = "com.pridefen.keepalive.STOP";
    public static final String ACTION_CONNECT = "com.pridefen.keepalive.CONNECT";
    public static final String ACTION_DISCONNECT = "com.pridefen.keepalive.DISCONNECT";

    /**
     * Extras read only with ACTION_CONNECT; a missing device value falls back to "android".
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_DEVICE = "device";

    /**
     * Channel id created by createChannel and used for the ongoing foreground notification built
     * in this class.
     */
    private static final String CHANNEL_ID = "keepalive_channel";
    private static final int FOREGROUND_ID = 9001;
    private static final int NOTIFY_ID = 9002;

    // 心跳间隔
    private static final long HEARTBEAT_INTERVAL = 60_000;
    /**
     * Application-level heartbeat frame sent by mHeartbeatTask every HEARTBEAT_INTERVAL, alongside
     * OkHttp's protocol ping, which onCreate sets to the same interval.
     */
    private static final String HEARTBEAT = "{\"type\":\"heartbeat\"}";

    // 指数退避参数
    private static final long BASE_RECONNECT_DELAY = 2_000;
    /**
     * Cap for one reconnect delay; with the 2 s base the doubled delay passes it on the fourth
     * attempt (2000 × 16 = 32000, cut to 30000).
     */
    private static final long MAX_RECONNECT_DELAY = 30_000;
    /**
     * Ceiling on the stored attempt count so the exponent stays bounded; only onOpen sets the
     * count back to 0.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 8;

    private OkHttpClient mClient;
    /**
     * Current socket. connect replaces it and closeSocket nulls it; after onClosed or onFailure it
     * still holds the ended socket until the next connect closes it.
     */
    private WebSocket mWebSocket;
    /**
     * Listener of the newest socket, set by connect before it closes the old one, so the callbacks
     * of a replaced socket can tell they are stale. Read on OkHttp's threads, hence volatile.
     */
    private volatile WsListener mListener;

    /**
     * URL from the last ACTION_CONNECT; every reconnect reuses it, and connect does nothing while
     * it is null or empty.
     */
    private String mUrl;
    private String mDevice = "android";

    /**
     * Partial wake lock taken in connect and released when the socket closes, fails or is closed
     * by the user.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Main-looper handler owning the heartbeat and reconnect timers; posts made from WebSocket
     * listener callbacks run their work on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Consecutive failed attempts, kept between 0 and MAX_RECONNECT_ATTEMPTS; it is the exponent
     * of the backoff delay.
     */
    private int mReconnectAttempts = 0;
    /**
     * Set by ACTION_DISCONNECT and onDestroy to stop scheduleReconnect and onNetworkAvailable from
     * reconnecting; connect clears it again.
     */
    private boolean mUserDisconnected = false;

    private KeepAliveNotification mNotify;
    private KeepAliveReceiver mNetReceiver;

    /**
     * Replaces any pending backoff with a reconnect 1.5 s out, so a restored network need not wait
     * up to 30 s. Does nothing when no instance is published or after a user disconnect.
     */
    static void onNetworkAvailable() {
        KeepAliveService service = sInstance;
        if (service == null) return;
        if (service.mUserDisconnected) return;
        service.mHandler.removeCallbacks(service.mReconnectRunnable);
        service.mHandler.postDelayed(service.mReconnectRunnable, 1500);
    }

    /**
     * 发送 WebSocket 帧
     */
    static void sendFrame(String frame) {
        // The static reference is read once into a local so the null check and the send use the
        // same instance; frames are dropped when there is no service or socket.
        KeepAliveService service = sInstance;
        if (service != null && service.mWebSocket != null) {
            service.mWebSocket.send(frame);
        }
    }

    /**
     * 服务实例引用（供静态方法访问）
     */
    private static KeepAliveService sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here and cleared in onDestroy; the static helpers treat null as "service not
        // running".
        sInstance = this;

        // pingInterval makes OkHttp send protocol pings and fail the socket when a pong does not
        // return, which routes dead connections to onFailure and the backoff.
        mClient = new OkHttpClient.Builder()
                .pingInterval(HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS)
                .build();

        // PowerManager WakeLock（连接期间持有）
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "keepalive:wake");
        // Not reference counted, so one release undoes any number of acquires; acquireWake and
        // releaseWake also check isHeld.
        mWakeLock.setReferenceCounted(false);

        // 多网络切换时重新连接
        mNetReceiver = new KeepAliveReceiver();
        // Listens for connectivity-change broadcasts; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 (API 33) 起需显式声明导出标志
            registerReceiver(mNetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNetReceiver, filter);
        }

        // Helper built with a null argument, then given this service as context and the resolved
        // icon; message and incoming-call notifications go through it.
        mNotify = new KeepAliveNotification(null);
        mNotify.setContext(this);
        mNotify.setIcon(getAppIconRes());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes with a sticky restart; the service just stays alive without
        // connecting.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();

        if (ACTION_START.equals(action)) {
            startForeground();
        } else if (ACTION_STOP.equals(action)) {
            stopForeground(true);
            stopSelf();
        } else if (ACTION_CONNECT.equals(action)) {
            // Each CONNECT overwrites url and device, then connect closes any existing socket
            // before opening the new one.
            mUrl = intent.getStringExtra(EXTRA_URL);
            mDevice = intent.getStringExtra(EXTRA_DEVICE);
            if (mDevice == null) mDevice = "android";
            // The service is put in the foreground before the socket is set up.
            startForeground();
            connect();
        } else if (ACTION_DISCONNECT.equals(action)) {
            // The flag is set before closing so a failure callback or network event arriving
            // afterwards does not schedule a reconnect.
            mUserDisconnected = true;
            closeSocket();
        }
        // START_STICKY：服务被系统回收后会被重启
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused by returning null.
        return null;
    }

    // =========================================================
    // WebSocket 生命周期
    // =========================================================

    // 重连任务引用（避免重复排队）
    // The flag is checked again on the main thread, where ACTION_DISCONNECT and onDestroy set it, in
    // case a failure posted this just after they removed it.
    private final Runnable mReconnectRunnable = () -> {
        if (!mUserDisconnected) connect();
    };

    // 心跳定时器引用（供取消使用）
    private final Runnable mHeartbeatTask = new Runnable() {
        @Override
        public void run() {
            // Sends only when a socket exists, but always re-posts itself, so the loop runs until
            // mHeartbeatTask is removed in closeSocket, onClosed or onFailure.
            if (mWebSocket != null) {
                mWebSocket.send(HEARTBEAT);
            }
            mHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    /**
     * 建立 WebSocket 连接
     */
    private void connect() {
        // Without a URL nothing else happens: no wake lock, no status event and no reconnect is
        // scheduled.
        if (mUrl == null || mUrl.isEmpty()) {
            Logs.e(TAG, "[WS] connect 失败：mUrl 为空");
            return;
        }

        mListener = new WsListener();
        // 新建前强制关闭已有连接，防止连接泄漏
        if (mWebSocket != null) {
            Logs.w(TAG, "[WS] connect 时存在旧连接，先关闭");
            // Close code 1000 is a normal closure; the field is cleared before the new socket is
            // assigned to it.
            mWebSocket.close(1000, "replace connection");
            mWebSocket = null;
        }

        // 允许重新连接（若此前已触发主动断开，重连时恢复）
        mUserDisconnected = false;
        // A backoff still pending from an earlier failure would replace this socket when it fires.
        mHandler.removeCallbacks(mReconnectRunnable);

        // Taken before the handshake and held until closeSocket, onClosed or onFailure releases
        // it.
        acquireWake();

        Request request = new Request.Builder()
                .url(mUrl)
                .build();

        // newWebSocket returns at once; the outcome arrives on another thread in WsListener.onOpen
        // or onFailure, possibly before newWebSocket returns, so "connecting" goes out first.
        KeepAlivePlugin.fireStatus("connecting");
        mWebSocket = mClient.newWebSocket(request, mListener);
    }

    /**
     * 关闭 WebSocket（用户主动断开）
     */
    private void closeSocket() {
        // Both timers are cancelled first so no queued heartbeat or reconnect runs after the
        // close; onDestroy goes through this path too.
        mHandler.removeCallbacks(mHeartbeatTask);
        mHandler.removeCallbacks(mReconnectRunnable);
        if (mWebSocket != null) {
            mWebSocket.close(1000, "user disconnect");
            mWebSocket = null;
        }
        releaseWake();
    }

    /**
     * 指数退避重连
     */
    private void scheduleReconnect() {
        // Delays traced: attempts 1, 2 and 3 give 4 s, 8 s and 16 s; attempt 4 gives 32 s, cut to
        // 30 s, and every later attempt stays at 30 s because the count is held at 8.
        if (mUserDisconnected) return;
        if (++mReconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            mReconnectAttempts = MAX_RECONNECT_ATTEMPTS;
        }
        long delay = BASE_RECONNECT_DELAY * (long) Math.pow(2, Math.min(mReconnectAttempts, MAX_RECONNECT_ATTEMPTS));
        if (delay > MAX_RECONNECT_DELAY) delay = MAX_RECONNECT_DELAY;

        KeepAlivePlugin.fireStatus("reconnecting");
        // Removing before posting keeps at most one pending reconnect, even when
        // onNetworkAvailable has queued one.
        mHandler.removeCallbacks(mReconnectRunnable);
        mHandler.postDelayed(mReconnectRunnable, delay);
    }

    /**
     * 启动心跳定时器
     */
    private void startHeartbeat() {
        // Removing first prevents two heartbeat loops after a reconnect; the first heartbeat goes
        // out one full interval after the open.
        mHandler.removeCallbacks(mHeartbeatTask);
        mHandler.postDelayed(mHeartbeatTask, HEARTBEAT_INTERVAL);
    }

    // =========================================================
    // WakeLock
    // =========================================================

    private void acquireWake() {
        // The isHeld guard stops a repeated connect from acquiring again.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void releaseWake() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    // =========================================================
    // 前台服务通知
    // =========================================================

    private void startForeground() {
        // The channel must exist before posting on Android 8 and later, so createChannel runs on
        // every call; creating an existing channel again is accepted by the platform.
        createChannel();
        startForeground(FOREGROUND_ID, buildForegroundNotification());
    }

    /**
     * Ongoing, low-priority service notification shown while the service runs in the foreground.
     */
    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("云舟")
                .setContentText("后台运行中，实时接收消息")
                .setSmallIcon(getAppIconRes())
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "保活与消息通知",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("云舟后台运行与即时消息通知");
            channel.setShowBadge(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }
    }

    private int getAppIconRes() {
        return getAppIconRes(this);
    }

    /** 静态版：依次查找 ic_launcher / icon / push，均无则用应用图标 */
    static int getAppIconRes(Context ctx) {
        // getIdentifier returns 0 for a missing resource, which drives each fallback; the
        // application icon comes last, so the result is 0 only when that is unset too.
        String pkg = ctx.getPackageName();

        int ic = ctx.getResources().getIdentifier("ic_launcher", "mipmap", pkg);
        if (ic == 0) ic = ctx.getResources().getIdentifier("icon", "mipmap", pkg);
        if (ic == 0) ic = ctx.getResources().getIdentifier("push", "mipmap", pkg);
        if (ic == 0) ic = ctx.getApplicationInfo().icon;
        return ic;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // As for ACTION_DISCONNECT, the flag is set first so that a socket failing after the end
        // schedules no reconnect; closeSocket cancels both timers, closes the socket and releases
        // the wake lock before the instance is unpublished.
        mUserDisconnected = true;
        closeSocket();
        if (mNetReceiver != null) {
            try {
                // Exceptions are ignored so a receiver that is already unregistered does not break
                // teardown.
                unregisterReceiver(mNetReceiver);
            } catch (Exception ignored) {}
        }
        sInstance = null;
    }

    // =========================================================
    // WebSocket 监听
    // =========================================================

    private class WsListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket ws, Response response) {
            // A socket that connect has since replaced changes nothing; the newest one still
            // reports after closeSocket has ended it.
            if (this != mListener) return;
            // A successful open resets the backoff, so the next failure starts again at 4 s.
            mReconnectAttempts = 0;
            KeepAlivePlugin.fireStatus("connected");
            startHeartbeat();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Every text frame is forwarded first; the rest only decides on local notifications,
            // and any JSON error lands in the outer catch.
            KeepAlivePlugin.fireMessage(text);

            // 本地通知触发决策
            try {
                JSONObject json = new JSONObject(text);
                String type = json.optString("type", "");
                // Only these three type values can lead to a notification.
                if ("message".equals(type) || "MESSAGE".equals(type) || "new_message".equals(type)) {
                    JSONObject data = json.optJSONObject("data");

                    // 通话类消息：msg_type 为 9/10，或 content 中的 action 为通话信令
                    boolean isCallNotify;
                    if (data != null) {
                        // A call is msg_type 9 or 10 in data, or data.content parsing as JSON
                        // whose action passes isCallAction; content that is not JSON leaves it
                        // false.
                        int dmt = data.optInt("msg_type", 0);
                        if (dmt == 9 || dmt == 10) {
                            isCallNotify = true;
                        } else {
                            isCallNotify = false;
                            String dc = optStr(data, "content");
                            if (!dc.isEmpty()) {
                                try {
                                    JSONObject dcJson = new JSONObject(dc);
                                    isCallNotify = isCallAction(dcJson.optString("action", ""));
                                } catch (Exception ignored) {}
                            }
                        }
                    } else {
                        isCallNotify = false;
                    }

                    if (isCallNotify) {
                        // 只有收到 invite（来电）才弹独立通话应答通知；
                        // 其余通话动作（reject/cancel/busy/hangup 等）不弹业务通知
                        if (!KeepAliveNotification.isAppForeground()) {
                            try {
                                String action = extractCallAction(json, data);
                                if ("invite".equals(action)) {
                                    mNotify.notifyIncomingCall(buildIncomingParams(json, data));
                                }
                            } catch (Exception e) {
                                Logs.w(TAG, "[WS] 来电通知失败", e);
                            }
                        }
                        return;
                    }

                    // 1) conversation_id：优先外层，用 data 兜底
                    String convId = optStr(json, "conversation_id");
                    if (convId.isEmpty()) convId = optStr(json, "conv_id");
                    if (data != null) {
                        if (convId.isEmpty()) convId = optStr(data, "conversation_id");
                        if (convId.isEmpty()) convId = optStr(data, "conv_id");
                    }

                    // 2) msg_type：优先取 data 内，为 0 时取外层
                    int msgType = 0;
                    if (data != null) msgType = data.optInt("msg_type", 0);
                    if (msgType == 0) msgType = json.optInt("msg_type", 0);

                    // 系统消息中的通话记录：不通知
                    if (msgType == 6 && isCallRecordContent(json, data)) {
                        return;
                    }

                    // ============================================================
                    // 免打扰 & 未读计数逻辑
                    // 1. 进入会话守卫期内 → 不增加未读，不通知
                    // 2. App 前台时 → 不增加未读，不通知
                    // 3. 无会话 ID 或该会话已通知过 → 不再弹出
                    // 4. 其余情况 → 增加该会话未读并发送通知
                    // ============================================================
                    if (KeepAliveNotification.isEnterGuarded(convId)) {
                        // 进入静默守卫：不计入未读，不通知
                        return;
                    }
                    if (KeepAliveNotification.isAppForeground()) {
                        // App 前台：不发通知，不计未读（用户正在看）
                        return;
                    }
                    // An empty convId stops here, so the cache lookups and the unread bump below
                    // always have a conversation id.
                    if (convId.isEmpty() || KeepAliveNotification.isConvNotified(convId)) {
                        // 无会话 ID，或该会话的通知已存在（首条消息才发通知，后续不再弹出）
                        return;
                    }

                    // The preview is built before the unread count is bumped; the sender name
                    // tries outer fields before data.
                    String preview = normalizePreview(msgType, json, data);
                    String senderName = optStr(json, "from_nickname");
                    if (senderName.isEmpty()) senderName = optStr(json, "nickname");
                    if (senderName.isEmpty()) senderName = optStr(json, "remark");
                    if (senderName.isEmpty() && data != null) senderName = optStr(data, "target_name");
                    if (senderName.isEmpty() && data != null) senderName = optStr(data, "from_nickname");
                    // setNotificationConv may run twice: here with the sender name and again below
                    // with the cached conversation title when one is found.
                    if (!senderName.isEmpty()) KeepAliveNotification.setNotificationConv(convId, senderName);
                    // bumpUnread returns the new count, which goes into the notification params.
                    int unread = KeepAliveNotification.bumpUnread(convId);

                    String convType = "C2C";
                    String groupId = optStr(json, "group_id");
                    if (groupId.isEmpty() && data != null) groupId = optStr(data, "group_id");
                    // A group id in either object, or a convId starting with g_ or group_, makes
                    // the conversation GROUP; otherwise it stays C2C.
                    if (!groupId.isEmpty() || convId.startsWith("g_") || convId.startsWith("group_")) {
                        convType = "GROUP";
                    }

                    String fromUid = optStr(json, "from_user_id");
                    if (fromUid.isEmpty() && data != null) fromUid = optStr(data, "from_user_id");
                    // The contact cache is asked for the sender name only when no name field was
                    // present.
                    if (senderName.isEmpty() && !fromUid.isEmpty()) {
                        senderName = KeepAliveContactCache.findNickname(KeepAliveService.this, fromUid, convId);
                    }
                    String convName = KeepAliveContactCache.findConvTitle(KeepAliveService.this, convId, fromUid, "GROUP".equals(convType));
                    if (!convName.isEmpty()) KeepAliveNotification.setNotificationConv(convId, convName);
                    String avatarUrl = KeepAliveContactCache.findConvAvatar(KeepAliveService.this, fromUid, convId, "GROUP".equals(convType));

                    // Keys passed to notifyWithUnread: convId, sender, preview, unread, convType
                    // and, when found, avatar.
                    JSONObject params = new JSONObject();
                    params.put("convId", convId);
                    params.put("sender", senderName);
                    params.put("preview", preview);
                    params.put("unread", unread);
                    params.put("convType", convType);
                    if (!avatarUrl.isEmpty()) params.put("avatar", avatarUrl);

                    mNotify.notifyWithUnread(params);
                }
            } catch (Exception ignored) {
                // 非 JSON 或无需通知的消息，静默忽略
            }
        }

        /**
         * Nothing happens on the peer's closing handshake; cleanup waits for onClosed.
         */
        @Override
        public void onClosing(WebSocket ws, int code, String reason) {}

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            if (this != mListener) return;
            // A clean close does not reconnect; only onFailure calls scheduleReconnect.
            KeepAlivePlugin.fireStatus("disconnected");
            mHandler.removeCallbacks(mHeartbeatTask);
            releaseWake();
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            Logs.e(TAG, "[WS] onFailure 连接失败", t);
            if (this != mListener) return;
            KeepAlivePlugin.fireStatus("disconnected");
            mHandler.removeCallbacks(mHeartbeatTask);
            releaseWake();
            // scheduleReconnect returns at once after a user disconnect, so failures after
            // ACTION_DISCONNECT or onDestroy do not restart the socket.
            scheduleReconnect();
        }

        /** 安全取字符串（过滤 undefined/null 字面量） */
        private String optStr(JSONObject obj, String key) {
            // Returns "" for a missing key and also for the literal strings "undefined" and
            // "null", so every caller can chain fallbacks with isEmpty().
            String v = obj.optString(key, "");
            if (v == null || "undefined".equals(v) || "null".equals(v)) return "";
            return v;
        }

        /** 媒体类型的通知文案 */
        private String mediaPreviewOf(int msgType) {
            // Returns null for types without a fixed label, such as text and system messages,
            // which tells normalizePreview to read content instead.
            switch (msgType) {
                case 2: return "[动画表情]";
                case 3: return "[图片]";
                case 4: return "[语音]";
                case 5: return "[文件]";
                case 7:
                case 8: return "[视频]";
                default: return null;
            }
        }

        /** 判断是否为通话相关记录消息 */
        private boolean isCallRecordContent(JSONObject json, JSONObject data) {
            // Outer content wins over data.content; only content starting with { is parsed, and a
            // sub_type or notify_type of call_record or group_call_start, or a call_type or
            // duration key, counts as a call record.
            String c = optStr(json, "content");
            if (c.isEmpty() && data != null) c = optStr(data, "content");
            if (c.isEmpty()) return false;
            String trimmed = c.trim();
            if (trimmed.isEmpty() || trimmed.charAt(0) != '{') return false;
            try {
                JSONObject cj = new JSONObject(trimmed);
                String st = cj.optString("sub_type", "");
                if ("call_record".equals(st) || "group_call_start".equals(st)) return true;
                String nt = cj.optString("notify_type", "");
                if ("call_record".equals(nt) || "group_call_start".equals(nt)) return true;
                if (cj.has("call_type") || cj.has("duration")) return true;
            } catch (Exception ignored) {}
            return false;
        }

        /**
         * 从消息包中提取一条适合在通知栏展示的摘要文本。
         */
        private String normalizePreview(int msgType, JSONObject json, JSONObject data) {
            // 非文本类（图片、语音、视频、文件、动画表情）优先走媒体文案
            String media = mediaPreviewOf(msgType);
            // A fixed media label ends the lookup before content is read.
            if (media != null) {
                return media;
            }

            String c = optStr(json, "content");
            if (c.isEmpty() && data != null) c = optStr(data, "content");

            String trimmed = c.trim();

            // 系统消息（6）走解析逻辑
            if (msgType == 6) {
                if (!trimmed.isEmpty() && trimmed.startsWith("{")) {
                    try {
                        JSONObject cj = new JSONObject(trimmed);
                        String st = cj.optString("sub_type", "");
                        if (!st.isEmpty()) {
                            if ("call_record".equals(st) || "group_call_start".equals(st)) {
                                long dur = cj.optLong("duration", 0);
                                if (dur > 0) {
                                    // Duration is taken as milliseconds: 125000 gives 125 s, shown
                                    // as minutes and seconds 02:05.
                                    long sec = dur / 1000;
                                    return "通话时长 " + String.format(Locale.US, "%02d", sec / 60) + ":" + String.format(Locale.US, "%02d", sec % 60);
                                }
                                return "group_call_start".equals(st) ? "发起群通话" : "通话记录";
                            }
                            // Other system sub_types use tip, then text; JSON with no sub_type, or
                            // none of these fields, gets the generic system text.
                            String tip = optStr(cj, "tip");
                            if (!tip.isEmpty()) return tip;
                            String text = optStr(cj, "text");
                            if (!text.isEmpty()) return text;
                        }
                    } catch (Exception ex) {
                        // System content that starts with { but fails to parse is shown unchanged.
                        return c;
                    }
                    return "收到一条系统消息";
                }
                // content 为空时尝试 content_json，取 tip/text
                if (trimmed.isEmpty()) {
                    JSONObject cj = json.optJSONObject("content_json");
                    if (cj == null && data != null) cj = data.optJSONObject("content_json");
                    if (cj != null) {
                        String tip = optStr(cj, "tip");
                        if (tip.isEmpty()) tip = optStr(cj, "text");
                        if (!tip.isEmpty()) return tip;
                    }
                    return "收到一条系统消息";
                }
                // System content that is not JSON is shown unchanged.
                return c;
            } else {
                // 其它类型：尝试解析 content，确保不显示 JSON
                if (trimmed.isEmpty()) {
                    // Empty content falls back to content_json, outer object first, preferring
                    // text over tip, which is the reverse of the system-message branch.
                    JSONObject cj = json.optJSONObject("content_json");
                    if (cj == null && data != null) cj = data.optJSONObject("content_json");
                    if (cj != null) {
                        String text = optStr(cj, "text");
                        if (!text.isEmpty()) return text;
                        String tip = optStr(cj, "tip");
                        if (!tip.isEmpty()) return tip;
                    }
                    return "收到一条新消息";
                }
                // JSON content is reduced to text or tip, then to a media label from its keys, so
                // raw JSON never reaches the notification; unparsable JSON gives the generic text.
                if (trimmed.startsWith("{")) {
                    try {
                        JSONObject cj = new JSONObject(trimmed);
                        String text = optStr(cj, "text");
                        if (!text.isEmpty()) return text;
                        String tip = optStr(cj, "tip");
                        if (!tip.isEmpty()) return tip;
                        // 媒体类：有 url 字段但通知栏文本不应显示 URL
                        if (cj.has("width") && cj.has("height")) return "[图片]";
                        if (cj.has("voice_url") || cj.has("audio_url") || cj.has("duration")) return "[语音]";
                        if (cj.has("video_url")) return "[视频]";
                        if (cj.has("file_url")) return "[文件]";
                    } catch (Exception ex) {
                        return "收到一条新消息";
                    }
                    return "收到一条新消息";
                }
                // Plain text content is used as the preview as is.
                return c;
            }
        }

        /** 是否为通话信令动作 */
        private boolean isCallAction(String action) {
            // Lists the one-to-one and group call signalling actions; an empty action returns
            // false.
            if (action == null || action.isEmpty()) return false;
            return "invite".equals(action) || "accept".equals(action) || "reject".equals(action)
                    || "cancel".equals(action) || "busy".equals(action) || "hangup".equals(action)
                    || "end".equals(action) || "timeout".equals(action) || "join".equals(action)
                    || "leave".equals(action) || "member_update".equals(action)
                    || "group_invite".equals(action) || "group_cancel".equals(action)
                    || "switch_audio".equals(action) || "remote_leave".equals(action)
                    || "net_broken_peer".equals(action);
        }

        /** 从消息包中提取通话 action（兼容入参 json 与 data 字段） */
        private String extractCallAction(JSONObject json, JSONObject data) {
            // Prefers data.content over outer content, the reverse of the chat path; content that
            // is not JSON gives "", which never matches invite.
            String c = data != null ? optStr(data, "content") : "";
            if (c.isEmpty()) c = optStr(json, "content");
            if (c.isEmpty()) return "";
            try {
                JSONObject cj = new JSONObject(c);
                return cj.optString("action", "");
            } catch (Exception e) {
                return "";
            }
        }

        /** 构建来电通话通知参数（兼容入参 json 与 data 字段） */
        private JSONObject buildIncomingParams(JSONObject json, JSONObject data) {
            // Fields are filled inside a try, so an error still returns the partly filled object
            // instead of throwing into onMessage.
            JSONObject args = new JSONObject();
            try {
                String convId = optStr(json, "conversation_id");
                if (convId.isEmpty()) convId = optStr(json, "conv_id");
                if (data != null) {
                    if (convId.isEmpty()) convId = optStr(data, "conversation_id");
                    if (convId.isEmpty()) convId = optStr(data, "conv_id");
                }

                String senderName = optStr(json, "from_nickname");
                if (senderName.isEmpty()) senderName = optStr(json, "nickname");
                if (senderName.isEmpty()) senderName = optStr(json, "inviter_name");
                if (data != null) {
                    if (senderName.isEmpty()) senderName = optStr(data, "inviter_name");
                    if (senderName.isEmpty()) senderName = optStr(data, "target_name");
                    if (senderName.isEmpty()) senderName = optStr(data, "from_nickname");
                }

                int msgType = 0;
                if (data != null) msgType = data.optInt("msg_type", 0);
                if (msgType == 0) msgType = json.optInt("msg_type", 0);
                String c = data != null ? optStr(data, "content") : "";
                if (c.isEmpty()) c = optStr(json, "content");
                int callType = 0;
                if (!c.isEmpty()) {
                    try {
                        JSONObject cj = new JSONObject(c);
                        callType = cj.optInt("call_type", 0);
                    } catch (Exception ignored) {}
                }
                // call_type 1 or 2 from content is kept; otherwise msg_type 9 maps to 2 (video)
                // and anything else to 1 (voice). Example: msg_type 10 with no call_type gives 1.
                if (callType != 1 && callType != 2) {
                    callType = (msgType == 9) ? 2 : 1;
                }
                String preview;
                if (callType == 2) {
                    if (senderName.isEmpty()) senderName = "视频通话";
                    preview = "邀请你视频通话";
                } else {
                    if (senderName.isEmpty()) senderName = "语音通话";
                    preview = "邀请你语音通话";
                }
                // Keys passed to notifyIncomingCall: preview, convId, title and callType.
                args.put("preview", preview);
                args.put("convId", convId);
                args.put("title", senderName);
                args.put("callType", callType);
            } catch (Exception e) {
                Logs.w(TAG, "buildIncomingParams 异常", e);
            }
            return args;
        }
    }

}
