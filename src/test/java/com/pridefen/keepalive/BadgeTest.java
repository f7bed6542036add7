/*
 * Tests how KeepAliveBadge.applyBadge reaches each launcher. One provider class is registered
 * under six launcher authorities and records the last call or insert it gets. Each case makes a
 * given launcher package the home app, applies a count of 7, and compares the recorded string with
 * the expected one. Xiaomi is checked last, through the broadcast the app sends instead of a
 * provider.
 */
package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher badge goes the way each launcher's ROM takes it. */
public class BadgeTest extends HostCase {

    /** A launcher's badge provider: keeps what it was last asked; Huawei's refuses this app. */
    public static class Launcher extends ContentProvider {
        /**
         * Static because each registered authority gets its own provider instance, and the test
         * reads one field whatever instance was hit.
         */
        static String got;

        @Override public boolean onCreate() { return true; }

        /**
         * Set in attachInfo, so each instance knows the authority it was registered under and can
         * put it in the recorded string.
         */
        private String authority;

        @Override public void attachInfo(Context context, ProviderInfo info) {
            super.attachInfo(context, info);
            authority = info.authority;
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Refusing here makes the Huawei case expect the hihonor authority, so applyBadge must
            // go on after this SecurityException.
            if (authority.startsWith("com.huawei")) throw new SecurityException("no badge permission");
            // The count is read under app_badge_count, then badgenumber, then 0 when neither key
            // is present. The recorded line is authority, method, arg, count and class, so
            // "com.coloros.badge setAppBadgeCount 7 7 null" means arg 7, count 7 and no class.
            got = authority + " " + method + " " + arg + " " + extras.getInt("app_badge_count", extras.getInt("badgenumber"))
                    + " " + extras.getString("class");
            return new Bundle();
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The TreeMap orders keys alphabetically, so the expected strings list badgecount,
            // class, package whatever order the ContentValues held them in.
            Map<String, Object> sorted = new TreeMap<>();
            for (String k : values.keySet()) sorted.put(k, values.get(k));
            got = uri + " " + sorted;
            return uri;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Each call replaces the resolve list for the home Intent with this package alone, so only the
     * current case's launcher is seen.
     */
    void launcher(String pkg) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = pkg;
        home.activityInfo.name = pkg + ".Home";
        shadowOf(app.getPackageManager()).setResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), Collections.singletonList(home));
    }

    @Test
    public void eachRomGetsTheBadgeItsOwnWay() {
        for (String authority : new String[]{"com.huawei.android.launcher.settings", "com.hihonor.android.launcher.settings", "com.coloros.badge",
                "com.vivo.notificationManagerProvider", "com.sec.badge", "com.sonyericsson.home"}) {
            Robolectric.setupContentProvider(Launcher.class, authority);
        }
        String pkg = app.getPackageName();
        String[][] cases = {
                {"com.huawei.android.launcher", "com.hihonor.android.launcher.settings change_badge null 7 io.dcloud.PandoraEntry"},
                {"com.oppo.launcher", "com.coloros.badge setAppBadgeCount 7 7 null"},
                {"com.vivo.launcher", "content://com.vivo.notificationManagerProvider/badge {badgecount=7, class=io.dcloud.PandoraEntry, package=" + pkg + "}"},
                {"com.samsung.launcher", "content://com.sec.badge/apps {badgecount=7, class=io.dcloud.PandoraEntry, package=" + pkg + "}"},
                {"com.sonyericsson.home", "content://com.sonyericsson.home/provider/badge {activity_name=io.dcloud.PandoraEntry, badge_count=7, package_name=" + pkg + "}"},
                {"com.google.android.apps.nexuslauncher", "content://com.sec.badge/apps {badgecount=7, class=io.dcloud.PandoraEntry, package=" + pkg + "}"},
        };
        for (String[] c : cases) {
            launcher(c[0]);
            // Cleared first, so a case that reaches no provider fails on null and not on the
            // previous case's value.
            Launcher.got = null;
            KeepAliveBadge.applyBadge(app, 7);
            assertEquals(c[0], c[1], Launcher.got);
        }
        launcher("com.xiaomi.launcher");
        KeepAliveBadge.applyBadge(app, 7);
        // The first recorded broadcast is read, so this assumes none of the earlier launcher cases
        // sent one.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.APPLICATION_MESSAGE_UPDATE", sent.getAction());
        assertEquals(pkg + "/io.dcloud.PandoraEntry", sent.getStringExtra("android.intent.extra.update_application_component_name"));
        assertEquals("7", sent.getStringExtra("android.intent.extra.update_application_message_text"));
    }
}
