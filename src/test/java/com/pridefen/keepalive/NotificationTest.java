/*
 * Tests the notifications JS posts through the plugin, per conversation or the one system
 * notification tagged SYSTEM, along with the launcher badge written alongside them. badge reads
 * the last insert the page made through its ContentResolver and checks that it targets
 * PandoraEntry. sounds counts a notification as alerting when it has the default sound and lacks
 * the only-alert-once flag.
 */
package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/** Notifications, the system notification and the badge, as JS asks. */
public class NotificationTest extends HostCase {
    static final String SYSTEM = "com.pridefen.keepalive.SYSTEM";

    static boolean sounds(Notification n) {
        // Both must hold: a re-post marked only-alert-once is silent even with default sound.
        return (n.defaults & Notification.DEFAULT_SOUND) != 0 && (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0;
    }

    /** The badge count last written for the default (Samsung-style) launcher. */
    int badge() {
        List<ShadowContentResolver.InsertStatement> s = shadowOf(page.getContentResolver()).getInsertStatements();
        // Only the latest insert counts; with no insert at all, get(-1) throws.
        ContentValues v = s.get(s.size() - 1).getContentValues();
        assertEquals("io.dcloud.PandoraEntry", v.getAsString("class"));
        return v.getAsInteger("badgecount");
    }

    @Test
    public void jsNotificationsPerConversationWithTitleUnreadAndBadge() {
        String bob = "{\"convId\":\"j1\",\"sender\":\"Bob\",\"preview\":\"hey\",\"unread\":3}";
        plugin.notifyWithUnread(bob);
        // Before startService, notifyWithUnread posts nothing.
        assertNull(shown("j1"));
        plugin.startService();
        // The title set here overrides the sender, which moves into the text after the unread
        // count.
        plugin.setNotificationConv("{\"convId\":\"j1\",\"title\":\"Bobby\"}");
        plugin.notifyWithUnread(bob);
        Notification n = shown("j1");
        assertEquals("Bobby", title(n));
        assertEquals("[3条]Bob: hey", text(n));
        assertEquals(3, n.number);
        assertTrue(sounds(n));
        plugin.showMessageNotification("{\"convId\":\"j2\",\"sender\":\"Eve\",\"preview\":\"yo\"}");
        assertEquals("Eve", title(shown("j2")));
        assertEquals("yo", text(shown("j2")));
        // 4 is the 3 unread of j1 plus 1 for j2, which gives no unread.
        assertEquals(4, badge());
        plugin.clearNotification("{\"convId\":\"j1\"}");
        assertNull(shown("j1"));
        assertNotNull(shown("j2"));
        assertTrue(KeepAliveNotification.isEnterGuarded("j1"));
        // Clearing j1 removes its 3, which leaves 1.
        assertEquals(1, badge());
        plugin.clearNotification("{\"convId\":\"j2\"}");
        assertEquals(0, nm().getActiveNotifications().length);
        plugin.notifyWithUnread(bob);
        // A null argument still clears everything.
        plugin.clearAllNotifications(null);
        assertEquals(0, nm().getActiveNotifications().length);
    }

    @Test
    public void soundOnlyOutsideTheFiveSecondWindowOrWhenNotInTheTray() throws Exception {
        plugin.startService();
        String m = "{\"convId\":\"w1\",\"preview\":\"a\"}";
        plugin.notifyWithUnread(m);
        assertTrue(sounds(shown("w1")));
        // A repeat while w1 is in the tray and within 5 s is silent.
        plugin.notifyWithUnread(m);
        assertFalse(sounds(shown("w1")));
        // Once cancelled, the next post sounds again.
        nm().cancel("w1", "w1".hashCode());
        plugin.notifyWithUnread(m);
        assertTrue(sounds(shown("w1")));
        // After 5.1 s the window has passed, so a repeat sounds.
        Thread.sleep(5_100);
        plugin.notifyWithUnread(m);
        assertTrue(sounds(shown("w1")));
        // The avatar, loaded after the post, is added without a second alert.
        try (MockWebServer avatars = new MockWebServer()) {
            // The 300 ms header delay makes the notification post before the avatar arrives.
            avatars.enqueue(new MockResponse().setBody("image").setHeadersDelay(300, TimeUnit.MILLISECONDS));
            plugin.notifyWithUnread("{\"convId\":\"w2\",\"preview\":\"a\",\"avatar\":\"" + avatars.url("/w2.png") + "\"}");
            assertTrue(sounds(shown("w2")));
            // Polls for up to 500 × 10 ms, about 5 s.
            for (int i = 0; i < 500 && shown("w2").getLargeIcon() == null; i++) Thread.sleep(10);
            assertNotNull(shown("w2").getLargeIcon());
            assertFalse(sounds(shown("w2")));
        }
    }

    @Test
    public void systemNotificationOpensFriendRequests() {
        plugin.notifySystem("{\"content\":\"Ann wants to be friends\",\"badge\":2}");
        Notification n = shown(SYSTEM);
        assertEquals("系统通知", title(n));
        assertEquals("Ann wants to be friends", text(n));
        assertEquals("keepalive_sys_v1", n.getChannelId());
        assertEquals(2, n.number);
        // The tap goes through the proxy with conv_id friend_apply.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KeepAliveProxyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("friend_apply", tap.getStringExtra("conv_id"));
    }

    @Test
    public void missingOrBadJsonIsDefaultedOrDropped() {
        // Unparsable JSON is dropped, while null falls back to the default title and text.
        plugin.notifySystem("{bad");
        assertNull(shown(SYSTEM));
        plugin.notifySystem(null);
        assertEquals("系统通知", title(shown(SYSTEM)));
        assertEquals("收到一条新消息", text(shown(SYSTEM)));
        plugin.notifyWithUnread("{bad");
        plugin.showMessageNotification(null);
        plugin.setNotificationConv("");
        // Of all these calls, only the system notification remains.
        assertEquals(1, nm().getActiveNotifications().length);
    }

    @Test
    public void badgeNumberRepostsSilentlyAndNeverGoesNegative() {
        // A negative count is written as 0.
        plugin.setBadgeNumber(-3);
        assertEquals(0, badge());
        plugin.notifyWithUnread("{\"convId\":\"b1\",\"preview\":\"x\",\"unread\":2}");
        assertTrue(sounds(shown("b1")));
        // The badge change re-posts b1 silently and keeps its own number 2.
        plugin.setBadgeNumber(9);
        Notification n = shown("b1");
        assertFalse(sounds(n));
        assertEquals(2, n.number);
        assertEquals(9, badge());
    }
}
