package com.pridefen.keepalive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 拉起系统文件选择器（ACTION_GET_CONTENT）的 Activity。
 *
 * 选择完成后：
 *  1. 通过 ContentResolver 把所选文件流式拷贝到 _doc/im_upload 目录；
 *  2. 拷贝过程按字节累计进度，以 {type:"progress", done, total} 事件回调；
 *  3. 拷贝完成后触发 fireFilePick(reqId, {type:"success", path, name, size})；
 *     取消 → {type:"cancel"}；失败 → {type:"error", message}。
 */
public class KeepAliveFilePickerActivity extends Activity {

    private static final String TAG = "KeepAliveFilePicker";
    private static final int REQ_PICK = 22013;

    private static String sAppId;

    private String mReqId;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReqId = getIntent() != null ? getIntent().getStringExtra("reqId") : null;
        // A recreated picker still gets the result of the chooser it opened before.
        if (savedInstanceState != null) return;
        try {
            Intent request = new Intent(Intent.ACTION_GET_CONTENT);
            request.setType("*/*");
            request.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(request, REQ_PICK);
        } catch (Exception e) {
            Logs.e(TAG, "onCreate startActivityForResult fail", e);
            fire(error("启动文件选择器失败"));
            finishSelf();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK) {
            finishSelf();
            return;
        }
        Uri uri = null;
        if (resultCode == RESULT_OK && data != null) {
            uri = data.getData();
            if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                uri = data.getClipData().getItemAt(0).getUri();
            }
        }
        if (uri == null) {
            fire(cancel());
            finishSelf();
            return;
        }
        copyToPrivate(uri);
    }

    /** 后台线程把所选文件拷贝到 _doc/im_upload 目录。 */
    private void copyToPrivate(final Uri uri) {
        new Thread(new Runnable() {
            @Override public void run() {
                File dest = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    String rawName = queryName(uri);
                    long total = querySize(uri);
                    String safeName = sanitize(rawName == null || rawName.isEmpty()
                            ? "file_" + System.currentTimeMillis() : rawName);
                    File dir = new File(getDocRoot(), "im_upload");
                    if (!dir.exists()) dir.mkdirs();
                    dest = new File(dir, safeName);
                    in = getContentResolver().openInputStream(uri);
                    if (in == null) {
                        fire(error("无法读取所选文件"));
                        finishSelf();
                        return;
                    }
                    out = new FileOutputStream(dest);
                    byte[] buf = new byte[64 * 1024];
                    long done = 0;
                    long lastReported = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0 && (done - lastReported) >= PROGRESS_INTERVAL) {
                            lastReported = done;
                            fire(progress(done, total));
                        }
                    }
                    out.flush();
                    out.close();
                    in.close();
                    long finalSize = dest.length();
                    if (total > 0 && finalSize <= 0) {
                        fire(error("所选文件读取失败，请重试"));
                        finishSelf();
                        return;
                    }
                    JSONObject res = new JSONObject();
                    res.put("type", "success");
                    res.put("path", "_doc/im_upload/" + dest.getName());
                    res.put("name", dest.getName());
                    res.put("size", finalSize);
                    fire(res);
                    finishSelf();
                } catch (Exception e) {
                    Logs.e(TAG, "copy fail uri=" + uri, e);
                    try { if (in != null) in.close(); } catch (Exception ignored) {}
                    try { if (out != null) out.close(); } catch (Exception ignored) {}
                    if (dest != null) dest.delete();
                    fire(error("所选文件读取失败，请重试"));
                    finishSelf();
                }
            }
        }).start();
    }

    /** 流式拷贝时触发进度回调的最小字节间隔（256KB） */
    private static final long PROGRESS_INTERVAL = 256 * 1024;

    /** 从 assets/data/dcloud_control.xml 读取 appid 并缓存，读取失败时为空串。 */
    private static String getAppId(Context c) {
        if (sAppId != null) return sAppId;
        try {
            InputStream in = c.getAssets().open("data/dcloud_control.xml");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n; while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            Matcher m = Pattern.compile("appid=\"([^\"]+)\"").matcher(bos.toString("UTF-8"));
            if (m.find()) sAppId = m.group(1);
        } catch (Exception e) { Logs.w(TAG, "getAppId fail", e); }
        if (sAppId == null) sAppId = "";
        return sAppId;
    }

    /** _doc 根目录 */
    private File getDocRoot() {
        String appId = getAppId(this);
        File base = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + getPackageName());
        return appId.isEmpty() ? base : new File(base, "apps/" + appId + "/doc");
    }

    /** 通过 ContentResolver 查询 DISPLAY_NAME 列拿到原文件名。 */
    private String queryName(Uri uri) {
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex("_display_name");
                        if (idx >= 0) return cursor.getString(idx);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) { Logs.w(TAG, "queryName fail", e); }
        return uri.getLastPathSegment();
    }

    /** 通过 ContentResolver 查询 _size 列拿到实际字节数（判空/进度用）。 */
    private long querySize(Uri uri) {
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex("_size");
                        if (idx >= 0) return cursor.getLong(idx);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) { Logs.w(TAG, "querySize fail", e); }
        return 0L;
    }

    private static String sanitize(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_").trim();
        return s.isEmpty() ? "file_" + System.currentTimeMillis() : s;
    }

    private JSONObject progress(long done, long total) {
        JSONObject j = new JSONObject();
        try { j.put("type", "progress"); j.put("done", done); j.put("total", total); } catch (Exception ignore) {}
        return j;
    }

    private JSONObject cancel() {
        JSONObject j = new JSONObject();
        try { j.put("type", "cancel"); } catch (Exception ignore) {}
        return j;
    }

    private JSONObject error(String msg) {
        JSONObject j = new JSONObject();
        try { j.put("type", "error"); j.put("message", msg); } catch (Exception ignore) {}
        return j;
    }

    private void fire(final JSONObject result) {
        final String req = mReqId;
        mMain.post(new Runnable() {
            @Override public void run() { KeepAlivePlugin.fireFilePick(req, result); }
        });
    }

    private void finishSelf() {
        mMain.post(new Runnable() {
            @Override public void run() {
                if (!isFinishing()) finish();
            }
        });
    }
}
