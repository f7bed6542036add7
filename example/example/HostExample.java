/*
 * The start: plays the uni-app host's part, and no more, under Robolectric. It starts the IM
 * stand-in and the host's page Activity, grants POST_NOTIFICATIONS as the user would, binds
 * KeepAlivePlugin to the page as the host does, and calls its JS methods the way a page's JS does:
 * onStatus and onMessage (their callbacks print what JS receives), startService, connect and, with
 * the app in the background, send of one chat message frame. The service Intents the app records
 * are handed to Robolectric as the system would hand them to the service. It ends by printing the
 * title and text of the notification KeepAliveService posts for the message that came back.
 * Run it with the README's start command; the default test run leaves it out.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.pridefen.keepalive.KeepAlivePlugin;
import com.pridefen.keepalive.KeepAliveService;

import imserver.ImServer;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String FRAME = "{\"type\":\"message\",\"conversation_id\":\"c1\","
            + "\"from_nickname\":\"Alice\",\"data\":{\"msg_type\":1,\"content\":\"hello\"}}";

    /** A JS function that prints what it receives and keeps it for the example to wait on. */
    private static UniJSCallback js(String name, BlockingQueue<String> got) {
        return new UniJSCallback() {
            @Override public void invoke(Object data) { invokeAndKeepAlive(data); }
            @Override public void invokeAndKeepAlive(Object data) {
                System.out.println("JS " + name + ": " + data);
                got.add(String.valueOf(data));
            }
        };
    }

    private static void await(BlockingQueue<String> got, String value) throws InterruptedException {
        String v;
        do {
            v = got.poll(10, TimeUnit.SECONDS);
            if (v == null) throw new IllegalStateException("JS never received " + value);
        } while (!v.equals(value));
    }

    @Test
    public void run() throws Exception {
        try (ImServer im = new ImServer()) {
            System.out.println("IM stand-in at " + im.url());
            Application app = RuntimeEnvironment.getApplication();
            PandoraEntry page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

            KeepAlivePlugin plugin = new KeepAlivePlugin();
            plugin.mUniSDKInstance = new UniSDKInstance(page);
            BlockingQueue<String> status = new LinkedBlockingQueue<>();
            BlockingQueue<String> messages = new LinkedBlockingQueue<>();
            plugin.onStatus(js("onStatus", status));
            plugin.onMessage(js("onMessage", messages));
            plugin.startService();
            plugin.connect(im.url(), "android");

            ServiceController<KeepAliveService> service = null;
            int startId = 0;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(KeepAliveService.class, i).create();
                service.withIntent(i).startCommand(0, ++startId);
            }
            await(status, "connected");

            // The user leaves the app: its process drops out of the foreground.
            ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
                    app.getPackageName(), Process.myPid(), null);
            proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(proc));

            plugin.send(FRAME);
            await(messages, FRAME);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int tries = 0; tries < 100; tries++) {
                for (StatusBarNotification n : nm.getActiveNotifications()) {
                    if (!"c1".equals(n.getTag())) continue;
                    Notification shown = n.getNotification();
                    System.out.println("notification: title=" + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
                    service.destroy();
                    return;
                }
                Thread.sleep(100);
            }
            throw new IllegalStateException("no notification for the message");
        }
    }
}
