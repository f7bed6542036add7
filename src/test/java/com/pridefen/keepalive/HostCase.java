package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import imserver.ImServer;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's and the system's parts for the tests: the page Activity with KeepAlivePlugin bound to
 * it, JS callbacks for status and messages, the IM stand-in, and the service driven by the Intents
 * the app records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    static final String SYNC = "{\"type\":\"sync\"}";

    Application app;
    PandoraEntry page;
    KeepAlivePlugin plugin;
    ImServer server;
    ServiceController<KeepAliveService> service;
    final Js status = new Js();
    final Js messages = new Js();
    private int startId;

    @Before
    public void openPage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        plugin = bind(page);
        // Conversations are kept in static maps: those of earlier tests are dropped.
        new KeepAliveNotification(null).clearAllNotifications(null);
    }

    @After
    public void stopAll() throws Exception {
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    static KeepAlivePlugin bind(Context page) {
        KeepAlivePlugin p = new KeepAlivePlugin();
        p.mUniSDKInstance = new UniSDKInstance(page);
        return p;
    }

    /** Hands the service every Intent the app has started it with, as the system would. */
    void deliverServiceIntents() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(KeepAliveService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** JS starts the service and connects to a new IM stand-in. */
    void connect() throws Exception {
        server = new ImServer();
        plugin.onStatus(status);
        plugin.onMessage(messages);
        plugin.startService();
        plugin.connect(server.url(), "android");
        deliverServiceIntents();
        assertEquals("connecting", status.next());
        assertEquals("connected", status.next());
    }

    /** The server sends each frame (relayed from this client); returns once all are handled. */
    void serverSends(String... frames) throws Exception {
        for (String f : frames) plugin.send(f);
        plugin.send(SYNC);
        while (!SYNC.equals(messages.next())) { }
    }

    /** The user leaves the app: its process drops out of the foreground. */
    void background() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(p));
    }

    /** The active network gets the given transport; a connectivity change is broadcast. */
    void networkChanges(int transport) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Waits until a socket thread has posted its timer to the main looper. */
    static void awaitTimer() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(10);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification in the tray under tag, or null. */
    Notification shown(String tag) {
        for (StatusBarNotification n : nm().getActiveNotifications()) {
            if (tag.equals(n.getTag())) return n.getNotification();
        }
        return null;
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Nothing more reaches JS within a short wait. */
    static void assertQuiet(Js js) throws InterruptedException {
        assertEquals(null, js.got.poll(300, TimeUnit.MILLISECONDS));
    }
}
