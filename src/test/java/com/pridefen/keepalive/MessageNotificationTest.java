/*
 * Tests that IM server frames, fed in through serverSends after connect and background, become
 * tray notifications tagged by conversation, and checks their preview text, call notifications and
 * what a tap does. Sender names and conversation titles a frame lacks are looked up in im_cache.db
 * under the app's doc folder. row creates that file with three tables on first use and then adds
 * one row per call; dropCache deletes it after each test. chat and call build the frames, tags
 * lists the tagged notifications, and tap replays a notification's PendingIntent through
 * KeepAliveProxyActivity and returns the activity it starts.
 */
package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Notifications for what the IM server sends, the contact cache, taps. */
public class MessageNotificationTest extends HostCase {
    /**
     * Null until row first runs; dropCache relies on it to know which file to delete.
     */
    private File cache;

    @After
    public void dropCache() {
        // The cache's file is remembered across lookups; a deleted one is looked for again.
        if (cache != null) cache.delete();
    }

    /** A chat frame as the IM server sends it; null fields are left out. */
    static String chat(String type, String conv, String nickname, int msgType, String content) throws Exception {
        JSONObject data = new JSONObject().put("msg_type", msgType).put("content", content);
        return new JSONObject().put("type", type).put("conversation_id", conv)
                .put("from_nickname", nickname).put("data", data).toString();
    }

    static String call(String conv, int msgType, String action, String inviter) throws Exception {
        // The call action travels as a JSON string inside content. For example, call("v1", 9,
        // "invite", "Carol") gives data {msg_type:9, inviter_name:"Carol",
        // content:"{\"action\":\"invite\"}"}.
        JSONObject data = new JSONObject().put("msg_type", msgType).put("inviter_name", inviter)
                .put("content", new JSONObject().put("action", action).toString());
        return new JSONObject().put("type", "message").put("conversation_id", conv).put("data", data).toString();
    }

    /** Writes one row into the app's im_cache.db, made the way the JS side makes it. */
    void row(String table, Object... values) {
        if (cache == null) {
            // The plugin's lookups are expected to find the cache at this path under the app's
            // data dir; mkdirs creates the folders on first use.
            File doc = new File(app.getApplicationInfo().dataDir, "apps/__UNI__T/doc");
            doc.mkdirs();
            cache = new File(doc, "im_cache.db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(cache, null);
            // The inserts in row name no columns, so values must follow these column orders.
            db.execSQL("CREATE TABLE im_group_members(owner_uid TEXT, group_id TEXT, user_id TEXT, nickname TEXT, avatar TEXT)");
            db.execSQL("CREATE TABLE im_friends(owner_uid TEXT, friend_id TEXT, nickname TEXT, remark TEXT, avatar TEXT)");
            db.execSQL("CREATE TABLE im_groups(owner_uid TEXT, group_id TEXT, name TEXT, avatar TEXT)");
            db.close();
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(cache.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Each value gets one placeholder; for example, 5 values give VALUES (?,?,?,?,?). Values
        // bind by position and null binds as NULL. Calling with no values would throw, because
        // repeat rejects a negative count.
        db.execSQL("INSERT INTO " + table + " VALUES (?" + ",?".repeat(values.length - 1) + ")", values);
        db.close();
    }

    /** Tags of the notifications in the tray, the service's own left out. */
    Set<String> tags() {
        Set<String> t = new TreeSet<>();
        // Chat notifications are tagged with the conversation id and call ones with call_ plus it,
        // so filtering on a non-null tag keeps exactly these.
        for (StatusBarNotification n : nm().getActiveNotifications()) if (n.getTag() != null) t.add(n.getTag());
        return t;
    }

    /** The user taps a notification: its PendingIntent opens the proxy, which opens the page. */
    Intent tap(Notification n) {
        // This is the intent the notification's PendingIntent would send.
        Intent sent = shadowOf(n.contentIntent).getSavedIntent();
        KeepAliveProxyActivity proxy = Robolectric.buildActivity(KeepAliveProxyActivity.class, sent).setup().get();
        // The proxy finishes at once after handing on the intent.
        assertTrue(proxy.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void chatMessagesInTheBackgroundGetOneNotificationPerConversation() throws Exception {
        connect();
        background();
        serverSends(chat("message", "c1", "Alice", 1, "hello"));
        Notification n = shown("c1");
        assertEquals("Alice", title(n));
        assertEquals("hello", text(n));
        // Chat notifications post on this channel.
        assertEquals("keepalive_msg_v3", n.getChannelId());
        // Cancelling by tag c1 and id "c1".hashCode() empties the tray. The next frame then posts
        // fresh, and its "[2条]" shows the earlier message is still counted. The upper-case type is
        // accepted too, and msg_type 3 with empty content previews as "[图片]".
        nm().cancel("c1", "c1".hashCode());
        serverSends(chat("MESSAGE", "c1", "Alice", 3, ""));
        assertEquals("[2条]Alice: [图片]", text(shown("c1")));
        // The group frame's preview is prefixed with the sender, "Bob: hi".
        serverSends(new JSONObject(chat("new_message", "g_7", "Bob", 1, "hi")).put("group_id", "7").toString());
        assertEquals("Bob: hi", text(shown("g_7")));
    }

    @Test
    public void senderWithoutANameIsLookedUpInTheContactCache() throws Exception {
        // The group member belongs to another group and must not be chosen. The friend is stored
        // as user_42 while the frame sends bare 42.
        row("im_group_members", "me", "g0", "u0", "Zed", null);
        row("im_friends", "me", "user_42", "Dora", "", null);
        connect();
        background();
        // from_nickname is left out because it is null, so only from_user_id names the sender.
        serverSends(new JSONObject(chat("message", "p42", null, 1, "yo")).put("from_user_id", "42").toString());
        assertEquals("Dora", title(shown("p42")));
    }

    @Test
    public void contactCacheScopesByOwnerAndTriesEveryIdForm() {
        Context c = app;
        // With no cache file yet, lookups answer "".
        assertEquals("", KeepAliveContactCache.findNickname(c, "9", "group_42"));
        row("im_group_members", "me", "42", "9", "Gina", "http://a/g.png");
        row("im_group_members", "other", "42", "8", "Wrong", null);
        row("im_friends", "other", "5", "Mallory", "", null);
        row("im_friends", "me", "user_5", "", "Bob", "http://a/b.png");
        row("im_groups", "me", "grp_abc", "Team", "http://a/t.png");
        // "user_9" finds stored "9" and "group_42" finds "42", so ids match whether or not they
        // carry a prefix.
        assertEquals("Gina", KeepAliveContactCache.findNickname(c, "user_9", "group_42"));
        assertEquals("http://a/g.png", KeepAliveContactCache.findConvAvatar(c, "9", "p9", false));
        // The friend's nickname is empty, so the remark "Bob" is used.
        assertEquals("Bob", KeepAliveContactCache.findNickname(c, "5", "p5"));
        assertEquals("Bob", KeepAliveContactCache.findConvTitle(c, "p5", "user_5", false));
        assertEquals("http://a/b.png", KeepAliveContactCache.findConvAvatar(c, "5", "p5", false));
        // Group "abc" finds stored "grp_abc", and the avatar is found from conversation
        // "conv_abc".
        assertEquals("Team", KeepAliveContactCache.findConvTitle(c, "abc", "", true));
        assertEquals("http://a/t.png", KeepAliveContactCache.findConvAvatar(c, "", "conv_abc", true));
        // User 8 exists only under owner "other", so nothing is found. Likewise, Mallory under
        // "other" never beat Bob above.
        assertEquals("", KeepAliveContactCache.findNickname(c, "8", "p8"));
        assertEquals("", KeepAliveContactCache.findConvTitle(c, "p8", "8", false));
        assertEquals("", KeepAliveContactCache.findConvTitle(c, "xyz", "", true));
    }

    @Test
    public void callInviteGetsACallNotificationOtherCallActionsNone() throws Exception {
        connect();
        background();
        // The frames are a video invite (9) with an inviter, a voice invite (10) without one, and
        // a hangup.
        serverSends(call("v1", 9, "invite", "Carol"), call("a1", 10, "invite", null), call("h1", 10, "hangup", "Carol"));
        Notification video = shown("call_v1");
        assertEquals("Carol", title(video));
        assertEquals("邀请你视频通话", text(video));
        // Without an inviter name, the title falls back to 语音通话.
        assertEquals("语音通话", title(shown("call_a1")));
        assertEquals("邀请你语音通话", text(shown("call_a1")));
        // The hangup posts nothing.
        assertEquals(Set.of("call_a1", "call_v1"), tags());
    }

    @Test
    public void previewsHideJsonAndCallsNeverBecomeChatNotifications() throws Exception {
        connect();
        background();
        // Each row holds the conversation, msg_type, content and expected preview; JSON content is
        // never shown raw, and unparsable content falls back to a generic line.
        String[][] cases = {
                {"r1", "4", "", "[语音]"},
                {"r2", "8", "", "[视频]"},
                {"r3", "1", "{\"width\":4,\"height\":3,\"url\":\"http://a/i.png\"}", "[图片]"},
                {"r4", "1", "{\"text\":\"hi\"}", "hi"},
                {"r5", "1", "{oops", "收到一条新消息"},
                {"r6", "6", "{\"sub_type\":\"join\",\"tip\":\"Dan joined\"}", "Dan joined"},
                {"r7", "6", "", "收到一条系统消息"},
        };
        for (String[] c : cases) serverSends(chat("message", c[0], "S", Integer.parseInt(c[1]), c[2]));
        for (String[] c : cases) assertEquals(c[0], c[3], text(shown(c[0])));
        // content is empty but content_json carries a tip, and that tip becomes the preview.
        JSONObject tipOnly = new JSONObject(chat("message", "r8", "S", 1, ""));
        tipOnly.getJSONObject("data").put("content_json", new JSONObject().put("tip", "t"));
        // A call record, a busy action and an accepted call must post nothing under any tag.
        serverSends(tipOnly.toString(),
                chat("message", "x1", "S", 6, "{\"sub_type\":\"call_record\",\"duration\":125000}"),
                chat("message", "x2", "S", 1, "{\"action\":\"busy\"}"),
                call("x3", 10, "accept", "S"));
        assertEquals("t", text(shown("r8")));
        assertFalse(tags().contains("x1") || tags().contains("x2") || tags().contains("x3") || tags().contains("call_x3"));
    }

    @Test
    public void noChatNotificationInForegroundInsideEnterGuardAlreadyInTrayOrWithoutConversation() throws Exception {
        connect();
        // Without background() the app counts as in the foreground, so nothing is posted.
        serverSends(chat("message", "f1", "S", 1, "seen in the app"));
        assertNull(shown("f1"));
        background();
        // Clearing e1 puts it under the enter guard, so its next frame posts nothing.
        plugin.clearNotification("{\"convId\":\"e1\"}");
        // A frame with an empty conversation posts nothing, and a second t1 while the first is in
        // the tray leaves the preview at "one".
        serverSends(chat("message", "e1", "S", 1, "just entered"),
                chat("message", "", "S", 1, "nowhere"),
                chat("message", "t1", "S", 1, "one"),
                chat("message", "t1", "S", 1, "two"));
        assertEquals(Set.of("t1"), tags());
        assertEquals("one", text(shown("t1")));
    }

    @Test
    public void tapClearsThatConversationAndOpensThePage() throws Exception {
        connect();
        background();
        serverSends(chat("message", "k1", "S", 1, "a"), chat("message", "k2", "S", 1, "b"),
                call("k3", 9, "invite", "S"));
        // The tap opens PandoraEntry for k1 without the call extra, removes only k1 and puts it
        // under the enter guard.
        Intent main = tap(shown("k1"));
        assertEquals("io.dcloud.PandoraEntry", main.getComponent().getClassName());
        assertEquals("k1", main.getStringExtra("conv_id"));
        assertFalse(main.hasExtra("call"));
        assertEquals(Set.of("call_k3", "k2"), tags());
        assertTrue(KeepAliveNotification.isEnterGuarded("k1"));
        // Tapping a call passes call=true and does not guard that conversation.
        main = tap(shown("call_k3"));
        assertEquals("k3", main.getStringExtra("conv_id"));
        assertTrue(main.getBooleanExtra("call", false));
        assertFalse(KeepAliveNotification.isEnterGuarded("k3"));
    }
}
