/*
 * Builds and posts this app's Android notifications: one notification per chat conversation,
 * incoming-call notifications, and a separate system notification for friend requests, each posted
 * on a high-importance channel that is rebuilt when it has lost its sound or importance.
 * Per-conversation state lives in static maps keyed by convId, so it is shared by every instance:
 * pending preview, unread count, title, avatar URL, last alert time and enter-guard deadline.
 * notifyWithUnread records the message, decides through computeAlert whether this post may make a
 * sound, then calls show(), which reposts only that conversation via showConv and updates the
 * badge. The clear methods remove map entries before cancelling, and later show() calls rely on
 * that order to recompute totals.
 */
package com.pridefen.keepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知构建/发送/多会话分发。持有 `mPlugin` 与派生的 `mCtx`，
 * 会话标题、未读数、头像、提醒时间等多会话状态保存在静态 Map 中。
 */
public class KeepAliveNotification {

    /**
     * Log tag passed to Logs.w for every warning written here.
     */
    static final String TAG = "KeepAliveNotification";
    // 旧汇总通知 ID：show() 中取消残留
    static final int SUMMARY_ID = 90001;
    /**
     * Channel used by conversation and call notifications; ensureChannel deletes and recreates a
     * channel under this same id instead of switching to a new one.
     */
    private static final String CHANNEL_ID = "keepalive_msg_v3";
    // 系统级通道（好友申请等）：IMPORTANCE_HIGH + 声音/震动 + 角标，独立于消息通道 v3
    private static final String SYSTEM_TAG = "com.pridefen.keepalive.SYSTEM";
    /**
     * Used only by notifySystem through ensureSystemChannel.
     */
    private static final String SYSTEM_CHANNEL_ID = "keepalive_sys_v1";
    /**
     * Applied in showConv only while more than one conversation is pending.
     */
    private static final String GROUP_KEY = "com.pridefen.keepalive.MSG_GROUP";

    /**
     * Application context captured by the constructor and setContext; the static helpers
     * clearNotificationById, isAppForeground and hasActiveNotification do nothing or return false
     * while it is still null.
     */
    private static Context sAppCtx;

    /**
     * A key here means the conversation has a notification to show; show() cancels everything when
     * the map is empty, and refreshBadge reposts entries in insertion order.
     */
    private static final Map<String, PendingConv> sPending = new LinkedHashMap<>();
    // 多会话未读数（convId → 未读数）；sConvTitles 为会话标题显示名
    private static final java.util.Map<String, Integer> sConvUnread = new java.util.HashMap<>();
    /**
     * Only clearAllNotifications empties this map, so a title survives per-conversation clears and
     * is reused when that conversation notifies again.
     */
    private static final java.util.Map<String, String> sConvTitles = new java.util.HashMap<>();
    // 头像 URL（convId -> imageUrl），notifyWithUnread 传入 avatar 时写入；
    // 用于异步加载 setLargeIcon，每 convId 用 sAvatarLoading 进行中去重
    private static final java.util.Map<String, String> sConvAvatars = new java.util.HashMap<>();
    /**
     * Set.add returning false means a download for that convId is already running, so
     * loadAvatarAsync starts no second thread. Synchronized, as the avatar threads remove from it.
     */
    private static final java.util.Set<String> sAvatarLoading = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    // 声音 gate：convId → 上次发声提醒的系统墙钟时间（ms），用于最小间隔去重
    private static final java.util.Map<String, Long> sLastAlertTime = new java.util.HashMap<>();
    /**
     * Example: an alert at t=0 records 0; a message at 3000 ms while the notification is still in
     * the tray stays silent; one at 6000 ms alerts and records 6000.
     */
    private static final long MERGE_WINDOW_MS = 5000L;
    // 进入会话宽限窗口：markEntered 登记 convId → 宽限截止墙钟时间（ms），到点后由 isEnterGuarded 移除
    private static final java.util.Map<String, Long> sEnterGuardUntil = new java.util.HashMap<>();
    /**
     * Example: markEntered at 10000 ms makes isEnterGuarded return true until 14000 ms.
     */
    private static final long ENTER_GUARD_WINDOW_MS = 4000L;

    // show() 跨调用状态：调用方（notifyWithUnread）写入，show() 消费，用完重置
    private String mAlertConvId = null;   // 本次通知来源会话
    /**
     * Read by show() and passed to showConv as allowAlert; false makes the repost silent.
     */
    private boolean mAlertAllow = false;  // 本次允许发声/震动

    /**
     * Used only in the constructor to obtain the initial context.
     */
    private final KeepAlivePlugin mPlugin;
    /**
     * May be null; nm() then returns null, and every sending method returns early on that null
     * before it reaches the code that dereferences this field.
     */
    private Context mCtx;
    /**
     * Large-icon resource set through setIcon; 0 means getLargeIcon falls back to the launcher
     * icon.
     */
    private int mIconRes = 0;
    /**
     * Cache for getSmallIcon; 0 means not yet resolved.
     */
    private int mSmallIconRes = 0;

    /**
     * A null plugin leaves mCtx and sAppCtx unset until setContext supplies a context.
     */
    KeepAliveNotification(KeepAlivePlugin plugin) {
        this.mPlugin = plugin;
        this.mCtx = plugin != null ? plugin.getContext() : null;
        if (mCtx != null) sAppCtx = mCtx.getApplicationContext();
    }

    /**
     * The cached mNM is not reset, so a manager obtained from an earlier context keeps being used.
     */
    void setContext(Context ctx) {
        this.mCtx = ctx;
        if (ctx != null) sAppCtx = ctx.getApplicationContext();
    }

    /**
     * Adds one to the stored count, treating a missing entry as 0: absent gives 1, then 2. It
     * posts nothing, and it can create an unread entry with no pending conversation, which show()
     * still adds to the badge total.
     */
    static int bumpUnread(String convId) {
        Integer u = sConvUnread.get(convId);
        int n = (u == null ? 0 : u) + 1;
        sConvUnread.put(convId, n);
        return n;
    }

    /**
     * Resolved lazily and cached after the first success; returns null while mCtx is null, which
     * is the early-exit signal for all senders.
     */
    private NotificationManager nm() {
        if (mNM == null) {
            if (mCtx != null) {
                mNM = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return mNM;
    }

    void setIcon(int iconResId) { this.mIconRes = iconResId; }

    private NotificationManager mNM;

    /**
     * Android 13（API 33）起通知需要运行时权限 POST_NOTIFICATIONS，未授权时通知被系统丢弃。
     * 在各通知发送点前调用：
     * - <API 33：无需授权，直接返 true
     * - API 33+：用 ContextCompat.checkSelfPermission 同步判断
     */
    private boolean hasNotifyPermission() {
        // Without a context the permission cannot be checked, so callers skip posting.
        if (mCtx == null) return false;
        if (Build.VERSION.SDK_INT < 33) return true;
        return ContextCompat.checkSelfPermission(
              mCtx, android.Manifest.permission.POST_NOTIFICATIONS)
              == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Channels exist only from API 26, so older versions return at once; the method is safe to
     * call before every post.
     */
    void ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = nm();
        if (nm == null) return;
        // A missing channel is created fresh and needs no downgrade check.
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
        if (ch == null) {
            nm.createNotificationChannel(createMessageChannel(CHANNEL_ID, "消息通知", "新消息提醒", true));
            return;
        }
        // 通道被降级（无声音或重要性低于 HIGH）且非用户锁定时，删除并重建通道恢复声音震动
        if (shouldRebuildChannel(ch)) {
            Logs.w(TAG, "ensureChannel: keepalive_msg_v3 无声/低重要性（疑似 MIUI 降级），重建渠道恢复声音震动");
            // Calling createNotificationChannel on an existing id does not change its sound or
            // importance, so the channel is deleted before it is created again.
            nm.deleteNotificationChannel(CHANNEL_ID);
            nm.createNotificationChannel(createMessageChannel(CHANNEL_ID, "消息通知", "新消息提醒", true));
        }
    }

    /**
     * 确保系统级通知通道（keepalive_sys_v1）存在。好友申请等系统提醒专用，与消息通道 v3 分开，
     * 配置高重要性 + 灯光震动角标。幂等可重入。
     */
    void ensureSystemChannel() {
        // Same flow as ensureChannel, with one more rebuild condition for the badge.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = nm();
        if (nm == null) return;
        NotificationChannel ch = nm.getNotificationChannel(SYSTEM_CHANNEL_ID);
        if (ch == null) {
            nm.createNotificationChannel(createMessageChannel(SYSTEM_CHANNEL_ID, "系统通知", "好友申请等系统提醒", true));
            return;
        }
        // 通道被降级或角标被关闭时重建
        if (shouldRebuildChannel(ch) || !ch.canShowBadge()) {
            Logs.w(TAG, "ensureSystemChannel: keepalive_sys_v1 无声/低重要性/角标关闭，重建渠道恢复声音震动与角标");
            nm.deleteNotificationChannel(SYSTEM_CHANNEL_ID);
            nm.createNotificationChannel(createMessageChannel(SYSTEM_CHANNEL_ID, "系统通知", "好友申请等系统提醒", true));
        }
    }

    /** 创建消息/系统通道：IMPORTANCE_HIGH + 灯光震动 + 系统默认声音 + 角标 */
    private NotificationChannel createMessageChannel(String id, String name, String desc, boolean badge) {
        // Importance HIGH is the threshold shouldRebuildChannel checks against, so a newly created
        // channel never triggers a rebuild by itself.
        NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(desc);
        ch.enableLights(true);
        ch.enableVibration(true);
        // Every shown caller passes true.
        ch.setShowBadge(badge);
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        // Vibration pattern in milliseconds: no delay, 200 on, 150 off, 200 on.
        ch.setVibrationPattern(new long[]{0, 200, 150, 200});
        return ch;
    }

    /**
     * 判定通道是否需要重建。需要重建的两种情况：
     * - importance 低于 IMPORTANCE_HIGH
     * - sound 为 null
     *
     * 用户在系统设置里锁定了声音或重要性（API 28+，{@code NotificationChannel.getUserLockedFields()}
     * 的 {@code USER_LOCKED_SOUND}/{@code USER_LOCKED_IMPORTANCE} bit）时返回 false，避免重建抹掉用户偏好。
     */
    private boolean shouldRebuildChannel(NotificationChannel ch) {
        // Returning false keeps the existing channel untouched; only a true result leads to a
        // delete and re-create.
        try {
            // getUserLockedFields and the USER_LOCKED_* constants are not public API, so they are
            // reached through reflection on API 28 and above.
            if (Build.VERSION.SDK_INT >= 28) {
                // 用户在系统设置已锁定 sound/importance 字段属用户偏好，禁止重建
                try {
                    // The result is a bitmask of the channel fields the user changed in system
                    // settings.
                    int lockedFields = (Integer) NotificationChannel.class.getMethod(
                            "getUserLockedFields").invoke(ch);
                    final int FIELD_SOUND = NotificationChannel.class.getField("USER_LOCKED_SOUND").getInt(null);
                    final int FIELD_IMPORTANCE = NotificationChannel.class.getField("USER_LOCKED_IMPORTANCE").getInt(null);
                    // Either the sound bit or the importance bit is enough to keep the channel as
                    // the user set it.
                    if ((lockedFields & FIELD_SOUND) != 0 || (lockedFields & FIELD_IMPORTANCE) != 0) {
                        return false;
                    }
                } catch (Throwable reflectErr) {
                    // 反射失败不阻断功能，按公开 API 检测
                    Logs.w(TAG, "shouldRebuildChannel: 反射读用户锁定失败，按公开 API 检测", reflectErr);
                }
            }
            // Example: a channel left at IMPORTANCE_DEFAULT (3) is below IMPORTANCE_HIGH (4) and
            // is rebuilt, as is a channel whose sound was cleared.
            return ch.getSound() == null
                    || ch.getImportance() < NotificationManager.IMPORTANCE_HIGH;
        } catch (Exception e) {
            Logs.w(TAG, "shouldRebuildChannel 异常，按不重建处理", e);
            return false;
        }
    }

    /**
     * 发送系统级通知（好友申请等）。
     *
     * 与 {@link #show()} 业务隔离：走 keepalive_sys_v1 独立通道（高重要性 + 声音/震动 + 角标），
     * 点击意图解析到 KeepAliveProxyActivity，固定路由到 "friend_apply"。
     *
     * @param title   通知标题，为空时用"系统通知"
     * @param content 通知正文，为空时用"收到一条新消息"
     * @param convId  路由标识（当前点击意图固定使用 "friend_apply"）
     * @param badge   未读数，>0 时 setNumber
     */
    void notifySystem(String title, String content, String convId, int badge) {
        NotificationManager nm = nm();
        if (nm == null) return;
        // The channel is created or repaired before the permission check, so it exists even when
        // this post is skipped.
        ensureSystemChannel();
        if (!hasNotifyPermission()) {
            Logs.w(TAG, "notifySystem: POST_NOTIFICATIONS not granted, skip");
            return;
        }
        // The intent built here always routes to FRIEND_APPLY_ROUTE, whatever convId is passed.
        PendingIntent intent = buildSystemClickIntent(convId);
        Notification.Builder builder = new Notification.Builder(mCtx)
              .setContentTitle(title != null && !title.isEmpty() ? title : "系统通知")
              .setContentText(content != null && !content.isEmpty() ? content : "收到一条新消息")
              .setSmallIcon(getSmallIcon())
              .setLargeIcon(getLargeIcon())
              .setAutoCancel(true)
              .setContentIntent(intent)
              .setVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏可见
        // A badge of 0 or less leaves the notification number unset.
        if (badge > 0) builder.setNumber(badge);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(SYSTEM_CHANNEL_ID);
        }
        // Priority only takes effect where channels do not exist; on API 26 and above the channel
        // importance governs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        // Defaults on the builder matter only before channels; on channel devices the channel's
        // sound and vibration apply.
        try {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } catch (Exception ignore) {
        }
        // 用独立 tag + 固定 ID，后续系统通知自动替换（避免堆积）
        nm.notify(SYSTEM_TAG, -1428217392, builder.build());
    }

    private PendingIntent buildSystemClickIntent(String convId) {
        Intent intent = new Intent(mCtx, KeepAliveProxyActivity.class);
        // CLEAR_TOP brings an existing KeepAliveProxyActivity to the front instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 点击系统通知固定路由到好友申请
        intent.putExtra("conv_id", FRIEND_APPLY_ROUTE);
        // requestCode 用固定值，避免和消息通知 hashCode 撞键
        int requestCode = -1428217392;
        // FLAG_UPDATE_CURRENT with the fixed request code makes every system notification reuse
        // one PendingIntent, refreshing its extras.
        return PendingIntent.getActivity(mCtx, requestCode, intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 好友申请页的路由标识 */
    private static final String FRIEND_APPLY_ROUTE = "friend_apply";

    /**
     * 语音/视频来电通知：走消息通道，高优先级 + 声音震动。
     *
     * - 标题为空时按 callType 给"视频通话/语音通话"
     * - preview 为空时按 callType 给"邀请你视频通话/邀请你语音通话"
     * - tag = "call_" + convId（同会话来电覆盖上一条，与消息通知并存）
     *
     * @param params 含 convId / title / callType (1=voice, 2=video) / preview
     */
    void notifyIncomingCall(JSONObject params) {
        if (params == null) return;
        // optStr turns a missing key or the strings "undefined" and "null" into "", so all of
        // those are rejected here.
        String convId = optStr(params, "convId");
        if (convId.isEmpty()) {
            Logs.w(TAG, "notifyIncomingCall: empty convId, skip");
            return;
        }
        NotificationManager nm = nm();
        if (nm == null) return;
        // The call notification is posted on the message channel, so that channel is checked
        // first.
        ensureChannel();
        if (!hasNotifyPermission()) {
            Logs.w(TAG, "notifyIncomingCall: POST_NOTIFICATIONS not granted, skip");
            return;
        }

        String title = optStr(params, "title");
        String preview = optStr(params, "preview");
        // Only 2 means video; 1, a missing value or any other number is treated as voice, so 3
        // gives "语音通话".
        int callType = params.optInt("callType", 1);
        if (title.isEmpty()) title = callType == 2 ? "视频通话" : "语音通话";
        // preview 为空时按 callType 给默认文案，防止出现空 text
        String text = preview.isEmpty()
                ? (callType == 2 ? "邀请你视频通话" : "邀请你语音通话")
                : preview;

        PendingIntent clickIntent = buildIncomingCallClickIntent(convId);
        // tag=call_${convId}：同会话来电覆盖前一条来电通知，不影响消息通知
        String tag = "call_" + convId;
        Notification.Builder builder = new Notification.Builder(mCtx)
              .setContentTitle(title)
              .setContentText(text)
              .setSmallIcon(getSmallIcon())
              .setLargeIcon(getLargeIcon())
              .setAutoCancel(true)
              .setContentIntent(clickIntent)
              .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        try {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } catch (Exception ignore) {}

        // The ID is derived from the tag, so the tag and ID pair stays stable per conversation;
        // tag "call_x" never matches message tag "x", so cancelling one leaves the other.
        nm.notify(tag, tag.hashCode(), builder.build());
    }

    /**
     * 来电通知的点击意图：打开 KeepAliveProxyActivity，携带 conv_id / call / from_notification。
     * PendingIntent 在 API 23+ 使用 FLAG_IMMUTABLE。
     */
    private PendingIntent buildIncomingCallClickIntent(String convId) {
        Intent intent = new Intent(mCtx, KeepAliveProxyActivity.class);
        // SINGLE_TOP with CLEAR_TOP delivers the intent to a running instance rather than starting
        // a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
               | Intent.FLAG_ACTIVITY_SINGLE_TOP
               | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("conv_id", convId == null ? "" : convId);
        // The "call" extra is what distinguishes this click from a message click, which carries
        // only conv_id and from_notification.
        intent.putExtra("call", true);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        // requestCode 按 convId 派生，与消息通知的 requestCode 错开
        int requestCode = 0xCA11 + (convId == null ? 0 : convId.hashCode());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(mCtx, requestCode, intent, flags);
    }

    // ==================== 多会话通知态 ====================

    /**
     * 设置会话通知标题显示名（不触发通知）。
     */
    void setNotificationConv(JSONObject params) {
        // Stores only the display title; nothing is posted until the next showConv for that
        // convId.
        if (params == null) return;
        String convId = params.optString("convId", "");
        if (convId == null || convId.isEmpty()) return;
        String title = params.optString("title", "");
        // Rejected titles leave any stored title in place rather than erasing it.
        if (title == null || title.isEmpty()
              || "undefined".equals(title) || "null".equals(title)) return;
        sConvTitles.put(convId, title);
    }

    /** 同上，直接按 convId/title 设置标题显示名。 */
    static void setNotificationConv(String convId, String title) {
        if (convId == null || convId.isEmpty()) return;
        if (title == null || title.isEmpty()
              || "undefined".equals(title) || "null".equals(title)) return;
        sConvTitles.put(convId, title);
    }

    /**
     * 带未读数的消息通知入口：按 convId 写入未读数/预览/头像，计算声音 gate 后调用 show()，
     * 每个会话一条独立通知（NotifyID=convId.hashCode()）。
     *
     * @param params convId / sender / preview / unread / convType；
     *               avatar = 头像 URL（可选，入 sConvAvatars 供 setLargeIcon 显示用户头像）
     */
    void notifyWithUnread(JSONObject params) {
        // A missing params object does nothing; an empty convId is logged with the full params and
        // dropped.
        if (params == null) return;
        String convId = params.optString("convId", "");
        if (convId == null || convId.isEmpty()) {
            Logs.w(TAG, "notifyWithUnread: empty convId, skip | params="
                    + params.toString());
            return;
        }
        String sender = optStr(params, "sender");
        String preview = optStr(params, "preview");
        // The given count replaces the stored one rather than adding to it: unread 5 followed by
        // unread 3 leaves 3.
        int unread = params.optInt("unread", 1);        // 默认单条
        String convType = optStr(params, "convType");
        String avatar = optStr(params, "avatar");
        // An absent avatar keeps any URL already stored, so later posts still load it.
        if (avatar != null && !avatar.isEmpty()) {
            sConvAvatars.put(convId, avatar);           // 留存头像 URL，通知发出后异步拉取
        }

        // Stored before show() so that the badge total it computes includes this conversation.
        sConvUnread.put(convId, unread);
        // An existing entry keeps its creation time and only takes the newest sender, preview and
        // type, so setWhen shows when the batch began.
        PendingConv v = sPending.get(convId);
        if (v == null) {
            v = new PendingConv(sender, preview, convType);
            sPending.put(convId, v);
        } else {
            v.updatePreview(sender, preview, convType);
        }

        // 声音 gate：同会话通知仍在且距上次提醒 ≤MERGE_WINDOW_MS（5s）→ 不发声；
        // 否则发声并记录时间戳
        // Must run before show(): hasActiveNotification inspects the tray before this post
        // replaces the conversation's notification.
        boolean alert = computeAlert(convId);

        // 让 show() 知道本次来源会话（调用方写跨调用状态，show() 消费后重置）
        mAlertConvId = convId;
        mAlertAllow = alert;
        show();
        // Reset afterwards so a later show() from clearNotification reposts no conversation and
        // cannot reuse a stale alert decision.
        mAlertConvId = null;
        mAlertAllow = false;
    }

    /**
     * 单会话声音/震动 gate：该会话已有活跃通知且距上次提醒不超过 MERGE_WINDOW_MS 时返回 false，
     * 否则返回 true 并记录本次提醒时间。
     */
    private boolean computeAlert(String convId) {
        long now = System.currentTimeMillis();
        // hasActiveNotification always returns false below API 23, so there every message alerts.
        boolean inOverlap = hasActiveNotification(convId);
        Long lastTs = sLastAlertTime.get(convId);
        boolean alert;
        // The timestamp moves only when an alert fires, so the window counts from the last audible
        // alert: alerts at 0, silent at 3000 and 4900, alert again at 5200.
        if (inOverlap && lastTs != null && (now - lastTs) <= MERGE_WINDOW_MS) {
            alert = false;
        } else {
            alert = true;
            sLastAlertTime.put(convId, now);
        }
        return alert;
    }

    /**
     * 按 convId 清除该会话的缓存状态并取消其通知；不影响其他会话，不登记进入宽限，不重发通知。
     */
    static void clearNotificationById(String convId) {
        // Unlike clearNotification this removes no title, sets no enter guard and does not repost
        // or touch the badge.
        if (convId == null || convId.isEmpty()) return;
        // 仅移除该 convId，严禁误清其他会话
        sPending.remove(convId);
        sConvUnread.remove(convId);
        sLastAlertTime.remove(convId);
        sConvAvatars.remove(convId);
        sAvatarLoading.remove(convId);
        // cancel 该会话通知
        try {
            // Static code has no instance context, so it uses the application context captured by
            // the constructor or setContext.
            Context appCtx = sAppCtx;
            if (appCtx != null) {
                NotificationManager nm =
                      (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Tag and ID match the pair showConv posts with, so only this conversation's
                    // message notification is removed; a "call_" notification stays.
                    nm.cancel(convId, convId.hashCode());
                }
            }
        } catch (Exception ignore) {
        }
    }

    static void markEntered(String convId) {
        if (convId == null || convId.isEmpty()) return;
        // Calling again replaces the deadline, extending the guard to four seconds from now.
        sEnterGuardUntil.put(convId, System.currentTimeMillis() + ENTER_GUARD_WINDOW_MS);
    }

    /**
     * convId 是否仍处于进入会话的宽限窗口内；窗口已过期时移除记录并返回 false。
     */
    static boolean isEnterGuarded(String convId) {
        // Expired entries are only removed when they are queried here.
        if (convId == null || convId.isEmpty()) return false;
        Long until = sEnterGuardUntil.get(convId);
        if (until == null) return false;
        // Example: a deadline of 14000 ms gives true at 13999 ms, and at 14000 ms the entry is
        // removed and false returned.
        if (System.currentTimeMillis() < until) return true;
        sEnterGuardUntil.remove(convId);
        return false;
    }

    /**
     * 清单个会话通知：
     * - 有 convId → 清该会话状态并登记进入宽限，cancel 该会话通知
     * - 清完后无待显示会话 → cancelAll；否则重新 show()
     */
    void clearNotification(JSONObject params) {
        // A null params object or a missing convId gives "", which skips the state clearing below.
        String convId = ((params != null) ? params.optString("convId", "") : "");
        if (convId != null && !convId.isEmpty()) {
            // 仅清该会话，不影响其他会话
            sPending.remove(convId);
            sConvUnread.remove(convId);
            sLastAlertTime.remove(convId);
            sConvAvatars.remove(convId);
            sAvatarLoading.remove(convId);
            // Only this clear path starts an enter guard; clearNotificationById does not.
            markEntered(convId);
        }
        // cancel 该会话通知
        if (nm() != null) nm().cancel(convId, convId.hashCode());
        // 若清完后 Map 空，直接 cancelAll 避免残留；否则刷新角标
        if (sPending.isEmpty()) {
            // cancelAll removes every notification this app posted, including call and system
            // notifications.
            if (nm() != null) nm().cancelAll();
        } else {
            // mAlertConvId is null at this point, so show() reposts nothing and only recomputes
            // the badge total and removes the summary notification.
            show();
        }
    }

    /**
     * 清所有通知：重置会话状态并 cancel 所有通知。
     */
    void clearAllNotifications(JSONObject params) {
        // The params argument is not read; avatar URLs, in-flight loads and enter-guard deadlines
        // are kept.
        sPending.clear();
        sConvUnread.clear();
        sConvTitles.clear();
        sLastAlertTime.clear();
        if (nm() != null) nm().cancelAll();
    }

    /**
     * 刷新角标并按各会话自身未读数无声重发所有待显示会话的通知。
     * @param realTotal 角标总数
     */
    void refreshBadge(int realTotal) {
        // The badge takes the caller's total as given rather than summing sConvUnread.
        try { KeepAliveBadge.applyBadge(mCtx, realTotal); } catch (Exception ignore) {}
        if (nm() == null || sPending.isEmpty()) return;

        // Computed once so every repost in this loop gets the same grouping decision.
        boolean isMulti = sPending.size() > 1;
        for (Map.Entry<String, PendingConv> e : sPending.entrySet()) {
            try {
                Integer count = sConvUnread.get(e.getKey());
                // With alert false, showConv sets setOnlyAlertOnce, so these reposts update text
                // and number without sound; one failing conversation does not stop the rest.
                showConv(e.getKey(), e.getValue(), count, realTotal, isMulti, /*alert*/false);
            } catch (Exception ignore) {}
        }
    }

    /**
     * 应用前后台检测：遍历 ActivityManager.getRunningAppProcesses，
     * importance == IMPORTANCE_FOREGROUND(100) 且 processName 匹配本应用包名。
     *
     * @return true=前台；false=后台或 ActivityManager 不可用
     */
    public static boolean isAppForeground() {
        // Returns false whenever the context, the service or the process list is unavailable, so
        // callers treat unknown as background.
        try {
            Context appCtx = sAppCtx;
            if (appCtx == null) return false;
            android.app.ActivityManager am = (android.app.ActivityManager)
                    appCtx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes =
                    am.getRunningAppProcesses();
            if (processes == null) return false;
            String pkg = appCtx.getPackageName();
            for (android.app.ActivityManager.RunningAppProcessInfo p : processes) {
                // Only the process named exactly as the package counts, so a secondary process
                // such as "pkg:other" being in front does not make this return true.
                if (p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.processName != null && p.processName.equals(pkg)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logs.w(TAG, "isAppForeground 异常，回退 false", e);
            return false;
        }
    }

    /** 读取字符串参数，"undefined"/"null" 视为空串 */
    private static String optStr(JSONObject params, String key) {
        // A missing key yields the default "", and the literal strings "undefined" and "null" also
        // become "", so callers only need an isEmpty check.
        String v = params.optString(key, "");
        if (v != null && !"undefined".equals(v) && !"null".equals(v)) {
            return v;
        }
        return "";
    }

    // ==================== 通知发送 ====================

    private static final String EXTRA_FROM_NOTIFICATION = "from_notification";

    /**
     * 单条消息通知入口：缺省 unread 时补为 1，再转调 notifyWithUnread。
     */
    void showMessageNotification(JSONObject params) {
        if (params == null) return;
        // Writes into the caller's object: a missing unread becomes 1 while an existing value is
        // kept.
        try { params.put("unread", params.optInt("unread", 1)); } catch (Exception ignore) {}
        notifyWithUnread(params);
    }

    /**
     * No context means no manager, so nothing is posted and no badge is set.
     */
    void show() {
        NotificationManager nm = nm();
        if (nm == null) return;
        // The channel is repaired before the permission check, as in the other senders.
        ensureChannel();
        if (!hasNotifyPermission()) {
            Logs.w(TAG, "show: POST_NOTIFICATIONS not granted, skip");
            return;
        }
        // With nothing pending, any leftover notification of this app is cancelled instead of
        // posted.
        if (sPending.isEmpty()) {
            nm.cancelAll();
            return;
        }
        // 角标总数 = 各会话未读数之和
        int totalCount = 0;
        for (Integer u : sConvUnread.values()) {
            totalCount += (u == null ? 0 : u);
        }
        // 每个会话独立通知（NotifyID=convId.hashCode()）；只重发本次来源会话，避免其它会话重复提醒
        boolean multiConv = sPending.size() > 1;
        String alertConv = mAlertConvId;
        // Only the conversation set by notifyWithUnread is reposted; the others keep their current
        // notification and make no sound.
        if (alertConv != null && sPending.containsKey(alertConv)) {
            showConv(alertConv, sPending.get(alertConv),
                  sConvUnread.get(alertConv), totalCount, multiConv, mAlertAllow);
        }
        // 移除残留的汇总通知
        nm.cancel(SUMMARY_ID);
        // The badge total is applied even when no conversation was reposted.
        try { KeepAliveBadge.applyBadge(mCtx, totalCount); } catch (Exception ignore) {}
    }

    /**
     * 会话通知的点击意图：打开 KeepAliveProxyActivity 并携带 conv_id，requestCode 为 convId.hashCode()。
     */
    private PendingIntent buildClickIntent(String convId) {
        Intent intent = new Intent(mCtx, KeepAliveProxyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("conv_id",
              convId == null ? "" : convId);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        // 按 convId 区分 requestCode，点击打开对应会话
        int requestCode = convId == null ? 0 : convId.hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(mCtx, requestCode, intent, flags);
    }


    // 声音/震动策略：按 allowAlert 决定使用默认声音震动，或 setOnlyAlertOnce
    @SuppressWarnings({"deprecation"})
    private void showConv(String convId, PendingConv v, Integer unread, int totalUnread, boolean isMulti, boolean allowAlert) {
        // Reached from show() and refreshBadge; the manager can still be null here, so this is
        // checked again.
        NotificationManager nm = nm();
        if (nm == null) return;
        ensureChannel();

        // Title comes from resolveTitle: stored title, then sender, then the convId itself.
        String title = resolveTitle(convId);
        // 每个会话显示自身最新预览
        String body = (v != null && v.preview != null && !v.preview.isEmpty()) ? v.preview : "收到一条新消息";
        String sender = (v != null && v.sender != null) ? v.sender : "";
        boolean isGroup = (v != null) && "GROUP".equals(v.convType);

        // 未读数至少为 1
        int count = (unread == null) ? 1 : Math.max(1, unread);

        PendingIntent clickIntent = buildClickIntent(convId);

        // Example with sender "S" and preview "hi": count 3 gives "[3条]S: hi", a single group
        // message gives "S: hi", a single direct message gives "hi".
        if (count > 1) {
            String senderPart = !sender.isEmpty() ? (sender + ": ") : "";
            body = "[" + count + "条]" + senderPart + body;
        } else if (isGroup && !sender.isEmpty()) {
            body = sender + ": " + body;
        }

        // No large icon is set here; loadAvatarAsync adds one later when an avatar URL is stored.
        Notification.Builder builder = new Notification.Builder(mCtx)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setWhen(v == null ? System.currentTimeMillis() : v.ts)
                .setAutoCancel(true)
                .setContentIntent(clickIntent)
                .setNumber(count)
          .setVisibility(Notification.VISIBILITY_PUBLIC);     // 锁屏可见

        // Grouping is set only with two or more conversations; setGroupSummary(false) leaves no
        // summary notification, so each conversation stays separate.
        if (isMulti) {
            builder.setGroup(GROUP_KEY);
            // 不发汇总通知，各会话通知独立
            builder.setGroupSummary(false);
        }

        // Channel devices take sound and vibration from this channel, which ensureChannel keeps at
        // HIGH with a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        // 允许提醒时使用默认声音震动，否则仅首次提醒
        try {
            // setOnlyAlertOnce makes a repost of a notification already in the tray silent, which
            // is how the computeAlert gate and refreshBadge stay quiet.
            if (allowAlert) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else {
                builder.setOnlyAlertOnce(true);
            }
        } catch (Exception ignore) {
        }

        // 用 convId 作 tag、convId.hashCode 作 NotifyID —— 每个会话独立通知
        nm.notify(convId, convId.hashCode(), builder.build());
        // The same builder is handed to the avatar thread, which reposts it silently with the
        // large icon once the image is ready.
        loadAvatarAsync(convId, nm, builder);
    }

    /**
     * Runs after the first post so that slow image loading never delays the notification itself.
     */
    private void loadAvatarAsync(String convId, NotificationManager nm, Notification.Builder builder) {
        final String url = sConvAvatars.get(convId);
        // No stored URL, or a load already running for this convId, means nothing is started;
        // otherwise the convId is marked busy.
        if (url == null || url.isEmpty() || !sAvatarLoading.add(convId)) return;
        try {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        Bitmap bmp = loadAvatarBitmap(url);
                        if (bmp != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Icon.createWithBitmap exists from API 23; older versions take
                                // the Bitmap directly.
                                builder.setLargeIcon(android.graphics.drawable.Icon.createWithBitmap(bmp));
                            } else {
                                builder.setLargeIcon(bmp);
                            }
                            // The first post already alerted as allowed; this repost stays silent.
                            builder.setOnlyAlertOnce(true);
                            // Same tag and ID as showConv, so this replaces the notification just
                            // posted rather than adding one.
                            nm.notify(convId, convId.hashCode(), builder.build());
                        }
                    } catch (Exception e) {
                        // 头像拉取失败不影响通知本体
                    } finally {
                        // The busy mark is always released, even on failure, so a later showConv
                        // can try again.
                        sAvatarLoading.remove(convId);
                    }
                }
            }).start();
        } catch (Exception ignore) {
            // 起线程失败不阻塞通知主流程
        }
    }

    /** 优先读磁盘缓存（filesDir/avatars/md5(url)），未命中再下载 */
    private Bitmap loadAvatarBitmap(String url) {
        try {
            String md5 = md5(url);
            // If hashing fails, the image is still downloaded but not cached.
            if (md5 == null) return downloadAndCache(url, null);
            File cacheFile = new File(new File(mCtx.getFilesDir(), "avatars"), md5);
            // An empty cache file counts as a miss and is downloaded again, overwriting it.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            }
            // Misses download into the cache file so later posts for the same URL read from disk.
            return downloadAndCache(url, cacheFile);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap downloadAndCache(String url, File cacheFile) {
        try {
            // A new client is built per download, each capped at 5 seconds to connect and 5 to
            // read.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .build();
            byte[] data;
            try (okhttp3.Response resp = client.newCall(new okhttp3.Request.Builder()
                    .url(url).build()).execute()) {
                // A non-2xx status gives no icon, and showConv's notification stays without one.
                if (!resp.isSuccessful()) return null;
                data = resp.body() != null ? resp.body().bytes() : null;
            }
            if (data == null || data.length == 0) return null;
            if (cacheFile != null) {
                File dir = cacheFile.getParentFile();
                // Creates the avatars directory on first use.
                if (dir != null && !dir.exists()) dir.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    fos.write(data);
                }
            }
            // Decodes from the downloaded bytes in memory, not by reading back the written file.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            Logs.w(TAG, "downloadImage failed " + url + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Produces the lowercase hex digest, two characters per byte, so 16 bytes become a
     * 32-character cache file name; any failure returns null.
     */
    private static String md5(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Public form of the tray check used by computeAlert.
     */
    public static boolean isConvNotified(String convId) {
        return hasActiveNotification(convId);
    }

    /**
     * 查询当前系统托盘中是否已存在指定 tag 的活跃通知。
     */
    private static boolean hasActiveNotification(String convId) {
        // Matches on the tag alone, so "call_" and system notifications never count for a
        // conversation; any error gives false.
        try {
            Context appCtx = sAppCtx;
            // getActiveNotifications needs API 23, so older versions always report false.
            if (appCtx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
            NotificationManager nm =
                    (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            android.service.notification.StatusBarNotification[] active = nm.getActiveNotifications();
            if (active == null) return false;
            for (android.service.notification.StatusBarNotification n : active) {
                if (convId.equals(n.getTag())) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: no stored title and sender "S" gives "S"; neither gives the raw convId.
     */
    private String resolveTitle(String convId) {
        String t = sConvTitles.get(convId);
        if (t != null && !t.isEmpty()) return t;
        PendingConv v = sPending.get(convId);
        if (v != null && v.sender != null && !v.sender.isEmpty()) return v.sender;
        return convId;
    }

    /**
     * Resolved once and cached in mSmallIconRes, so later lookups skip resource searches.
     */
    private int getSmallIcon() {
        if (mSmallIconRes != 0) return mSmallIconRes;
        // 依次查找 ic_stat_notify → ic_launcher → icon → push → 应用图标，结果缓存
        int id = mCtx.getResources().getIdentifier("ic_stat_notify", "drawable", mCtx.getPackageName());
        if (id == 0) id = mCtx.getResources().getIdentifier("ic_launcher", "mipmap", mCtx.getPackageName());
        if (id == 0) id = mCtx.getResources().getIdentifier("icon", "drawable", mCtx.getPackageName());
        if (id == 0) id = mCtx.getResources().getIdentifier("push", "drawable", mCtx.getPackageName());
        // Last fallback is the application's own icon, so the result is always some resource
        // value.
        if (id == 0) id = mCtx.getApplicationInfo().icon;
        mSmallIconRes = id;
        return mSmallIconRes;
    }

    /**
     * Not cached: the bitmap is decoded on every call; mIconRes wins, then the launcher icon,
     * otherwise null.
     */
    private Bitmap getLargeIcon() {
        if (mIconRes != 0) {
            try {
                return BitmapFactory.decodeResource(mCtx.getResources(), mIconRes);
            } catch (Exception e) {
                Logs.w(TAG, "decode largeIcon fail", e);
            }
        }
        int id = mCtx.getResources().getIdentifier("ic_launcher", "mipmap", mCtx.getPackageName());
        if (id != 0) {
            try {
                return BitmapFactory.decodeResource(mCtx.getResources(), id);
            } catch (Exception e) {
                Logs.w(TAG, "decode launcher fail", e);
            }
        }
        return null;
    }

    // ==================== 内部模型 ====================

    private static class PendingConv {
        /**
         * Fields are overwritten by updatePreview on every message, so they always hold the newest
         * one.
         */
        String sender;
        String preview;
        String convType;
        /**
         * Creation time of the entry, used by showConv's setWhen; only removing the entry resets
         * it.
         */
        final long ts;
        PendingConv(String sender, String preview, String convType) {
            this.sender = sender;
            this.preview = preview;
            this.convType = convType;
            this.ts = System.currentTimeMillis();
        }
        // 更新最新一条的 sender/preview/convType，ts 保持首次创建时间
        void updatePreview(String sender, String preview, String convType) {
            // ts is left untouched here, so the shown time stays at the first message since the
            // last clear.
            this.sender = sender;
            this.preview = preview;
            this.convType = convType;
        }
    }
}
