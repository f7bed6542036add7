package com.pridefen.keepalive;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * 角标（桌面图标数字）设置。按 ROM 厂商适配。
 */
public final class KeepAliveBadge {

    /**
     * Log tag for the Logs warnings and errors written by this class.
     */
    private static final String TAG = "KeepAliveBadge";
    /**
     * Lowercase keywords matched with contains against the launcher package name, so any package
     * that includes a keyword anywhere selects that branch.
     */
    private static final String SAMSUNG = "samsung";
    private static final String HTC = "htc";
    private static final String ZUK = "zuk";
    private static final String OPPO = "oppo";
    private static final String VIVO = "vivo";
    private static final String XIAOMI = "xiaomi";
    private static final String SONY = "sony";
    private static final String HONOR = "honor";
    private static final String HUAWEI = "huawei";

    /**
     * 设置桌面图标未读数量。根据当前 launcher 包名判断 ROM 并使用对应的 badge 接口。
     * 未识别的 launcher 按三星方式处理，异常均被忽略。
     *
     * @param context 上下文
     * @param count   要设置的数字
     */
    public static void applyBadge(Context context, int count) {
        // A null context is logged and ignored, because every later step needs its package
        // manager.
        if (context == null) {
            Logs.e(TAG, "applyBadge context=null");
            return;
        }
        String launcherPkg = getLauncherPackageName(context);
        // A null launcher package becomes the empty string, which contains no keyword and so
        // reaches the final else branch. Lowercasing lets mixed-case package names still match.
        String launcher = (launcherPkg == null) ? "" : launcherPkg.toLowerCase();
        // Branch order matters: a package containing two keywords takes the first branch listed.
        // Any exception a setter throws, such as a missing provider or a permission error, is
        // dropped by the catch below.
        try {
            if (launcher.contains(HUAWEI) || launcher.contains(HONOR)) {
                setHuawei(context, count);
            } else if (launcher.contains(XIAOMI)) {
                setXiaomi(context, count);
            } else if (launcher.contains(OPPO)) {
                setOppo(context, count);
            } else if (launcher.contains(VIVO)) {
                setVivo(context, count);
            } else if (launcher.contains(SAMSUNG)) {
                setSamsung(context, count);
            } else if (launcher.contains(SONY)) {
                setSony(context, count);
            } else {
                setSamsung(context, count);
            }
        } catch (Exception ignored) {
        }
    }

    private static String getLauncherPackageName(Context context) {
        // Resolves the activity that would handle the home intent, which is the current default
        // launcher. Returns null when nothing resolves or the match has no activity info.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null && info.activityInfo != null) {
            return info.activityInfo.packageName;
        }
        return null;
    }

    private static void setHuawei(Context context, int count) {
        Bundle extra = new Bundle();
        extra.putString("package", context.getPackageName());
        String launcherClassName = getLauncherClassName(context);
        // If the app's launcher activity can't be found, or its name lacks "PandoraEntry", a fixed
        // fully qualified class name is sent instead.
        if (launcherClassName == null || !launcherClassName.contains("PandoraEntry")) {
            launcherClassName = "io.dcloud.PandoraEntry";
        }
        extra.putString("class", launcherClassName);
        extra.putInt("badgenumber", count);
        String[] uris = {
                "content://com.huawei.android.launcher.settings/badge/",
                "content://com.hihonor.android.launcher.settings/badge/",
                "content://com.honor.android.launcher.settings/badge/",
                "content://com.android.launcher.settings/badge/"
        };
        // 依次尝试各 launcher 的 provider，首个调用成功即返回
        for (String uriStr : uris) {
            try {
                Uri uri = Uri.parse(uriStr);
                // The provider method "change_badge" reads the package, class and count from the
                // extras bundle. Its result is not checked, so only an exception moves the loop on
                // to the next URI.
                context.getContentResolver().call(uri, "change_badge", null, extra);
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached only when every URI in the list threw.
        Logs.w(TAG, "setHuawei: 所有 launcher badge URI 均不可用，可能依赖通知 number 通道");
    }

    private static void setXiaomi(Context context, int count) {
        Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
        // The component is sent as "package/class"; for a package p with activity p.Main this
        // gives "p/p.Main". The count goes as text, not as an int.
        intent.putExtra("android.intent.extra.update_application_component_name",
                context.getPackageName() + "/" + getLauncherClassName(context));
        intent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(count));
        context.sendBroadcast(intent);
    }

    private static void setOppo(Context context, int count) {
        Bundle extras = new Bundle();
        extras.putInt("app_badge_count", count);
        String[] uris = {
                "content://com.coloros.badge/badge",
                "content://com.android.badge/badge",
                "content://com.oppo.launcher.badge/badge"
        };
        // call 有返回或 query 得到结果即视为成功
        for (String uriStr : uris) {
            try {
                Uri uri = Uri.parse(uriStr);
                // Success means either a non-null result from call or a non-null cursor from
                // querying the same URI, which is closed again. When both are null, the loop tries
                // the next URI without any exception.
                Cursor c = null;
                if (context.getContentResolver()
                        .call(uri, "setAppBadgeCount", String.valueOf(count), extras) != null
                        || (c = context.getContentResolver().query(uri, null, null, null, null)) != null) {
                    if (c != null) c.close();
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        Logs.w(TAG, "setOppo: 所有 launcher badge URI 均不可用，依赖通知 number 通道");
    }

    private static void setVivo(Context context, int count) {
        Uri uri = Uri.parse("content://com.vivo.notificationManagerProvider/badge");
        ContentValues values = new ContentValues();
        values.put("package", context.getPackageName());
        values.put("class", getLauncherClassName(context));
        values.put("badgecount", count);
        // Insert with no result check; a failure surfaces only as an exception caught in
        // applyBadge.
        context.getContentResolver().insert(uri, values);
    }

    private static void setSamsung(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        // Without a launcher activity the insert is skipped silently. This also covers every
        // unmatched launcher, since the default branch lands here.
        if (launcherClassName == null) {
            return;
        }
        Uri uri = Uri.parse("content://com.sec.badge/apps");
        ContentValues values = new ContentValues();
        values.put("package", context.getPackageName());
        values.put("class", launcherClassName);
        values.put("badgecount", count);
        context.getContentResolver().insert(uri, values);
    }

    private static void setSony(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        // Same row content as setSamsung, but under different column names.
        Uri uri = Uri.parse("content://com.sonyericsson.home/provider/badge");
        ContentValues values = new ContentValues();
        values.put("package_name", context.getPackageName());
        values.put("activity_name", launcherClassName);
        values.put("badge_count", count);
        context.getContentResolver().insert(uri, values);
    }

    private static String getLauncherClassName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());
        // Lists this package's MAIN/LAUNCHER activities and returns the first one's class name, or
        // null when none is declared. With several launcher activities, the result depends on the
        // order the package manager returns.
        java.util.List<ResolveInfo> resolveInfos =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            return resolveInfos.get(0).activityInfo.name;
        }
        return null;
    }
}
