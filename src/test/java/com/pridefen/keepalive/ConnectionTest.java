/*
 * Tests KeepAliveService through KeepAlivePlugin the way a page drives it: starting in the
 * foreground, stopping, connecting, heartbeats, frame relay, and reconnects with backoff. Service
 * Intents are delivered by hand, the main looper's clock is moved with idle, and status strings
 * are read in the order JS receives them.
 */
package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.net.NetworkCapabilities;

import imserver.ImServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

/** The service, its socket, reconnects and the start at boot. */
public class ConnectionTest extends HostCase {

    /** JS hears of the failed socket, and the service has posted its reconnect. */
    private void assertReconnecting() throws Exception {
        assertEquals("disconnected", status.next());
        assertEquals("reconnecting", status.next());
        // The socket thread posts the reconnect timer after reporting status, so idling before it
        // is posted would move the clock past nothing.
        awaitTimer();
    }

    /** The service connects again exactly ms from now. */
    private void assertConnectsAfter(long ms) throws Exception {
        // Idling ms − 1 with no status, then 1 more ms giving "connecting", pins the delay
        // exactly. For 4000, nothing happens at 3999 and the connect comes at 4000.
        idle(ms - 1);
        assertQuiet(status);
        idle(1);
        assertEquals("connecting", status.next());
    }

    /**
     * JS starts the service and connects to a loopback server that accepts but never answers the
     * upgrade; returns the server's end of that pending connection.
     */
    private Socket connectPending(ServerSocket silent) throws Exception {
        plugin.startService();
        plugin.connect("ws://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/", "android");
        deliverServiceIntents();
        assertEquals("connecting", status.next());
        // The backlog-1 loopback server accepts but never answers the upgrade, so the client
        // socket stays pending until the test closes this end.
        return silent.accept();
    }

    @Test
    public void startServiceRunsInForegroundAndAsksForNotifications() {
        // Denied here so that startService asks the page for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        plugin.startService();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        deliverServiceIntents();
        ShadowService s = shadowOf(service.get());
        Notification n = s.getLastForegroundNotification();
        assertEquals("keepalive_channel", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(s.isForegroundStopped());
    }

    /** JS stops the service; it leaves the foreground, stops, and the system ends it. */
    private void stopService() {
        plugin.stopService();
        deliverServiceIntents();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroyed as the system would after stopSelf. Clearing the field makes the next delivery
        // build a fresh service.
        service.destroy();
        service = null;
    }

    @Test
    public void stopServiceLeavesForegroundStopsAndClosesTheSocket() throws Exception {
        connect();
        stopService();
        assertEquals("disconnected", status.next());
        // Stopped again while its socket waits on a server that never answers the upgrade: when
        // that connection drops later, the ended service connects nowhere.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket pending = connectPending(silent);
            stopService();
            pending.close();
            assertEquals("disconnected", status.next());
            idle(60_000);
            assertQuiet(status);
            silent.setSoTimeout(300);
            // A timeout on accept means the stopped service made no new attempt on this server
            // after its pending socket dropped.
            assertThrows(SocketTimeoutException.class, silent::accept);
        }
    }

    @Test
    public void connectReportsStatusAndSendsHeartbeatAfterAMinute() throws Exception {
        connect();
        // Another page's plugin object connects again: this page hears of the new socket alone,
        // and the close of the replaced one stops nothing.
        bind(page).connect(server.url(), "android");
        deliverServiceIntents();
        assertEquals("connecting", status.next());
        assertEquals("connected", status.next());
        assertQuiet(status);
        awaitTimer();
        idle(59_999);
        // A 300 ms poll is used because frames arrive on the socket thread. Nothing may arrive at
        // 59,999 ms, and one more ms sends the heartbeat.
        assertNull(server.received().poll(300, TimeUnit.MILLISECONDS));
        idle(1);
        assertEquals("{\"type\":\"heartbeat\"}", server.received().poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void framesReachTheServerAndEveryServerFrameReachesJsUnchanged() throws Exception {
        connect();
        // A plugin object that a second page constructs leaves this page's callback in place.
        bind(page);
        String frame = "{\"type\":\"chat\",\"text\":\"hi\"}";
        plugin.send(frame);
        assertEquals(frame, server.received().poll(5, TimeUnit.SECONDS));
        assertEquals(frame, messages.next());
        // Non-JSON text is relayed back unchanged too.
        plugin.send("plain text");
        assertEquals("plain text", messages.next());
    }

    @Test
    public void disconnectClosesAndNothingReconnects() throws Exception {
        connect();
        plugin.disconnect();
        deliverServiceIntents();
        assertEquals("disconnected", status.next());
        // A usable network after disconnect must not start a connect.
        networkChanges(NetworkCapabilities.TRANSPORT_WIFI);
        idle(60_000);
        assertQuiet(status);
    }

    @Test
    public void droppedSocketReconnectsAfter4sOrSoonerOnANetwork() throws Exception {
        connect();
        server.close();
        assertReconnecting();
        assertConnectsAfter(4_000);
        assertReconnecting();
        // On Wi-Fi the pending 8 s wait is cut to 1.5 s.
        networkChanges(NetworkCapabilities.TRANSPORT_WIFI);
        assertConnectsAfter(1_500);
    }

    @Test
    public void aReplacedSocketFailingLaterLeavesTheNewOneAlone() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Only the status callback is set; the silent server never accepts an upgrade, so no
            // messages are expected.
            plugin.onStatus(status);
            Socket pending = connectPending(silent);
            server = new ImServer();
            plugin.connect(server.url(), "android");
            deliverServiceIntents();
            assertEquals("connecting", status.next());
            assertEquals("connected", status.next());
            // Closing the replaced socket late must cause no status and no reconnect within 30 s.
            pending.close();
            assertQuiet(status);
            idle(30_000);
            assertQuiet(status);
        }
    }

    @Test
    public void backoffDoublesUpTo30sAndAnOpenSocketResetsIt() throws Exception {
        connect();
        server.close();
        // The delay doubles from 4 s and is capped at 30 s: 16,000 × 2 = 32,000, which becomes
        // 30,000 and stays there.
        for (long delay : new long[]{4_000, 8_000, 16_000, 30_000, 30_000}) {
            assertReconnecting();
            assertConnectsAfter(delay);
        }
        assertReconnecting();
        server = new ImServer();
        plugin.connect(server.url(), "android");
        deliverServiceIntents();
        assertEquals("connecting", status.next());
        assertEquals("connected", status.next());
        // The 30 s backoff pending before that connect does not replace the open socket.
        idle(30_000);
        assertQuiet(status);
        server.close();
        assertReconnecting();
        // After the open socket, the next drop starts again from 4 s.
        assertConnectsAfter(4_000);
    }

    @Test
    public void onlyAUsableNetworkCutsTheWait() throws Exception {
        connect();
        server.close();
        assertReconnecting();
        // Bluetooth is not counted as usable, so the wait is not cut. Cellular is.
        networkChanges(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        idle(1_500);
        assertQuiet(status);
        networkChanges(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertConnectsAfter(1_500);
    }

    @Test
    public void bootAndUpdateStartTheServiceOtherActionsDoNot() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            // idle(0) runs the queued broadcast delivery on the main looper before the started
            // service is read.
            idle(0);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(KeepAliveService.ACTION_START, started.getAction());
            assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        }
        // Called directly, because an action the receiver ignores may not be registered in the
        // manifest.
        new KeepAliveReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
