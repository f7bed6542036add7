package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import imserver.ImServer;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private ImServer server;
    private KeepAlivePlugin plugin;
    private ServiceController<KeepAliveService> service;
    private int startId;
    private final Js status = new Js();

    @Before
    public void setUp() throws Exception {
        server = new ImServer();
        PandoraEntry page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        plugin = new KeepAlivePlugin();
        plugin.mUniSDKInstance = new UniSDKInstance(page);
        plugin.onStatus(status);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        server.close();
    }

    /** Hands the service every Intent the app has started it with, as the system would. */
    private void deliverServiceIntents() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(KeepAliveService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    @Test
    public void connectReportsStatusAndSendsHeartbeatAfterAMinute() throws Exception {
        plugin.connect(server.url(), "android");
        deliverServiceIntents();
        assertEquals("connecting", status.next());
        assertEquals("connected", status.next());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(null, server.received().poll(300, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"type\":\"heartbeat\"}", server.received().poll(5, TimeUnit.SECONDS));
    }
}
