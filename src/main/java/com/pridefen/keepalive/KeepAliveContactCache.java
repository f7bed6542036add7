/*
 * Looks up contact nicknames, avatars and conversation titles in a local SQLite cache that lives
 * under the app's data directory. Each public lookup opens the database read-only through openRo
 * and scopes its queries to the owner_uid of the first im_group_members row. It closes the
 * database in a finally block and turns any failure into an empty string, so callers never see an
 * exception. Sender ids are matched both bare and with a "user_" prefix, and conversation ids are
 * widened into group-id candidates. The located file is kept in a static field and reused across
 * calls.
 */
package com.pridefen.keepalive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 只读访问 im_cache.db（best-effort），按账号查询联系人昵称、头像及会话标题。
 * <p>
 * 匹配键：friend_id / user_id 可能带 "user_" 前缀，本类查询两种形态。
 */
public class KeepAliveContactCache {

    private static final String TAG = "KeepAliveContactCache";
    /**
     * Shared by every call. It is only ever overwritten when a later scan finds a file, and it is
     * never cleared.
     */
    private static File sDbFile;

    /** 在 dataDir/apps/{@literal *}/doc 下查找非空的 im_cache.db 并缓存；找不到返回 null。 */
    private static File findDb(Context ctx) {
        // The cached file is reused only while it still exists; otherwise every subdirectory is
        // scanned again.
        if (sDbFile != null && sDbFile.exists()) return sDbFile;
        try {
            File apps = new File(ctx.getApplicationInfo().dataDir, "apps");
            if (!apps.exists()) return null;
            // listFiles returns null when the path is not a readable directory, so that case also
            // ends in null.
            File[] uids = apps.listFiles();
            if (uids == null) return null;
            // listFiles does not promise any order, so when several subdirectories hold a
            // non-empty database, the one picked is whichever is listed first.
            for (File uid : uids) {
                if (!uid.isDirectory()) continue;
                File db = new File(new File(uid, "doc"), "im_cache.db");
                // Zero-length files are skipped, so an empty placeholder never gets cached.
                if (db.exists() && db.length() > 0) {
                    sDbFile = db;
                    return sDbFile;
                }
            }
        } catch (Exception e) {
            Logs.w(TAG, "findDb 异常", e);
        }
        return null;
    }

    private static SQLiteDatabase openRo(Context ctx) {
        try {
            File db = findDb(ctx);
            if (db == null) return null;
            // The caller owns the returned handle and must close it. Every public method here does
            // so in its finally block.
            return SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            Logs.w(TAG, "openRo 失败", e);
            return null;
        }
    }

    /** 取 im_group_members 中第一条记录的 owner_uid；查不到返回 null。 */
    private static String firstOwnerUid(SQLiteDatabase db) {
        Cursor c = null;
        try {
            // There is no ORDER BY, so this is whatever row SQLite returns first. An empty or
            // missing table yields null, and then every public lookup returns "".
            c = db.rawQuery("SELECT owner_uid FROM im_group_members LIMIT 1", null);
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
        } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) {}
        }
        return null;
    }

    private static String stripPrefix(String s) {
        if (s == null) return "";
        // Only one leading "user_" is removed. For example, "user_user_5" becomes "user_5", and
        // null becomes "".
        return s.replaceFirst("^user_", "");
    }

    // 群 id 候选列表：先原样 -> 去掉 group_/conv_ 前缀 -> 无已知前缀时再补 grp_ 前缀。
    private static List<String> groupIdCandidates(String gid) {
        // The LinkedHashSet keeps insertion order and drops repeats. "group_42" gives [group_42,
        // 42, grp_42], "abc" gives [abc, grp_abc], and "grp_7" gives just [grp_7].
        LinkedHashSet<String> cand = new LinkedHashSet<String>();
        if (gid == null || gid.isEmpty()) return new ArrayList<String>(cand);
        cand.add(gid);
        String stripped = gid;
        if (stripped.startsWith("group_")) stripped = stripped.substring(6);
        else if (stripped.startsWith("conv_")) stripped = stripped.substring(5);
        cand.add(stripped);
        // This check runs on the stripped id, so "group_conv_3" strips to "conv_3" and gets no
        // grp_ variant.
        if (!stripped.startsWith("grp_") && !stripped.startsWith("group_") && !stripped.startsWith("conv_")) {
            cand.add("grp_" + stripped);
        }
        return new ArrayList<String>(cand);
    }

    /**
     * 查联系人昵称：先查 im_group_members，再查 im_friends。查不到返回 ""。
     */
    public static String findNickname(Context ctx, String fromUserId, String conversationId) {
        String nickname = "";
        SQLiteDatabase db = openRo(ctx);
        if (db == null) return nickname;
        try {
            String owner = firstOwnerUid(db);
            if (owner == null) return nickname;
            // The nickname stays "" when no row matches or when the matched row's nickname is
            // null.
            String[] nameOnly = queryUser(db, owner, fromUserId, conversationId);
            if (nameOnly != null && nameOnly[0] != null) nickname = nameOnly[0];
        } catch (Exception ignored) {
            // Even on this early return, the finally block still closes the database.
            return "";
        } finally {
            try { db.close(); } catch (Exception ignored) {}
        }
        return nickname;
    }

    /** 联系人/群头像。group=true 时按会话 id 取 im_groups.avatar；
     * 否则取发送方头像（im_group_members.avatar，其次 im_friends.avatar）。 */
    public static String findConvAvatar(Context ctx, String fromUserId, String conversationId, boolean group) {
        SQLiteDatabase db = openRo(ctx);
        if (db == null) return "";
        try {
            String owner = firstOwnerUid(db);
            if (owner == null) return "";
            if (group) {
                // Candidates are tried in order, and the first non-empty avatar wins. A failing
                // query on one candidate just moves on to the next.
                for (String gid : groupIdCandidates(conversationId)) {
                    if (gid == null || gid.isEmpty()) continue;
                    Cursor gc = null;
                    try {
                        gc = db.rawQuery(
                                "SELECT avatar FROM im_groups WHERE owner_uid=? AND group_id=? LIMIT 1",
                                new String[]{owner, gid});
                        if (gc != null && gc.moveToFirst() && gc.getString(0) != null && !gc.getString(0).isEmpty()) {
                            return gc.getString(0);
                        }
                    } catch (Exception ignored) {} finally {
                        if (gc != null) { try { gc.close(); } catch (Exception ignored) {} }
                    }
                }
                return "";
            }
            // queryUser returns the first matching row even if its avatar is null. In that case
            // the result is "" and the later tables are not consulted.
            String[] nameAvatar = queryUser(db, owner, fromUserId, conversationId);
            if (nameAvatar != null && nameAvatar[1] != null) return nameAvatar[1];
            return "";
        } catch (Exception ignored) {
        } finally {
            try { db.close(); } catch (Exception ignored) {}
        }
        // This point is reached only when the try block throws.
        return "";
    }

    /**
     * 标题：非群时取好友昵称（为空则备注），群时取群名。无/空名返回 ""。
     */
    public static String findConvTitle(Context ctx, String conversationId, String fromUserId, boolean group) {
        SQLiteDatabase db = openRo(ctx);
        if (db == null) return "";
        try {
            String owner = firstOwnerUid(db);
            if (owner == null) return "";
            // One cursor is shared by both branches. The outer finally closes it when the
            // non-group path returns early.
            Cursor c = null;
            try {
                if (!group) {
                    // The non-group title ignores conversationId and looks only at the sender. A
                    // null or empty sender gives "".
                    String bare = stripPrefix(fromUserId);
                    if (bare.isEmpty()) return "";
                    // NULLIF turns an empty nickname into null, so COALESCE falls back to remark.
                    // A row with nickname "" and remark "Bob" therefore yields "Bob".
                    c = db.rawQuery(
                            "SELECT COALESCE(NULLIF(nickname,''), remark) FROM im_friends WHERE owner_uid=? AND (friend_id=? OR friend_id=?) LIMIT 1",
                            new String[]{owner, bare, "user_" + bare});
                    if (c != null && c.moveToFirst() && c.getString(0) != null && !c.getString(0).isEmpty()) {
                        return c.getString(0);
                    }
                    return "";
                }
                for (String gid : groupIdCandidates(conversationId)) {
                    if (gid == null || gid.isEmpty()) continue;
                    try {
                        c = db.rawQuery(
                                "SELECT name FROM im_groups WHERE owner_uid=? AND group_id=? LIMIT 1",
                                new String[]{owner, gid});
                        if (c != null && c.moveToFirst() && c.getString(0) != null && !c.getString(0).isEmpty()) {
                            return c.getString(0);
                        }
                    } catch (Exception ignored) {} finally {
                        // Setting c to null after closing keeps the outer finally from closing the
                        // same cursor again.
                        if (c != null) { try { c.close(); } catch (Exception ignored) {} c = null; }
                    }
                }
                return "";
            } finally {
                if (c != null) { try { c.close(); } catch (Exception ignored) {} }
            }
        } catch (Exception ignored) {
        } finally {
            try { db.close(); } catch (Exception ignored) {}
        }
        return "";
    }

    /** 依次查 im_group_members（按群 id 候选）、im_group_members（不限群）、im_friends。返回 [nickname, avatar] */
    private static String[] queryUser(SQLiteDatabase db, String ownerUid, String fromUserId, String conversationId) {
        // A null result means not found, and the public callers turn it into "".
        if (fromUserId == null || fromUserId.isEmpty()) return null;
        String bare = stripPrefix(fromUserId);
        String pref = "user_" + bare;
        Cursor c = null;
        // 按会话 id 的各候选群 id 查群成员
        List<String> gids = groupIdCandidates(conversationId);
        for (String gid : gids) {
            try {
                c = db.rawQuery(
                        "SELECT nickname, avatar FROM im_group_members WHERE owner_uid=? AND group_id=? AND (user_id=? OR user_id=?) LIMIT 1",
                        new String[]{ownerUid, gid, bare, pref});
                // The first matching row is returned as is, even when its nickname or avatar is
                // null.
                if (c != null && c.moveToFirst()) {
                    return new String[]{c.getString(0), c.getString(1)};
                }
            } catch (Exception ignored) {} finally {
                if (c != null) { try { c.close(); } catch (Exception ignored) {} c = null; }
            }
        }
        // 不限群兜底
        try {
            c = db.rawQuery(
                    "SELECT nickname, avatar FROM im_group_members WHERE owner_uid=? AND (user_id=? OR user_id=?) LIMIT 1",
                    new String[]{ownerUid, bare, pref});
            if (c != null && c.moveToFirst()) {
                return new String[]{c.getString(0), c.getString(1)};
            }
        } catch (Exception ignored) {} finally {
            if (c != null) { try { c.close(); } catch (Exception ignored) {} c = null; }
        }
        // 好友：friend_id 可能为 bare 或 "user_"+bare
        try {
            // Friends are consulted last. Their nickname falls back to remark in the same way
            // findConvTitle does.
            c = db.rawQuery(
                    "SELECT COALESCE(NULLIF(nickname,''), remark), avatar FROM im_friends WHERE owner_uid=? AND (friend_id=? OR friend_id=?) LIMIT 1",
                    new String[]{ownerUid, bare, pref});
            if (c != null && c.moveToFirst()) {
                return new String[]{c.getString(0), c.getString(1)};
            }
        } catch (Exception ignored) {} finally {
            if (c != null) { try { c.close(); } catch (Exception ignored) {} }
        }
        return null;
    }
}
