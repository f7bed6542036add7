/*
 * Tests the plugin's battery-optimisation calls, file picking and copying, keyboard background
 * painting and the WeChat callback activities. A pick runs from pickAndCopyFile, which starts
 * KeepAliveFilePickerActivity with a reqId extra. That activity opens a GET_CONTENT chooser, whose
 * answer is served by Documents, a provider returning 600 KB of zeros or failing for "missing".
 * Results reach JS through the main looper, so nextResult idles it between polls.
 */
package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.pridefen.prod.wxapi.WXEntryActivity;
import com.pridefen.prod.wxapi.WXPayEntryActivity;

import io.dcloud.PandoraEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Battery optimisation, the file picker, keyboard background, WeChat. */
public class PluginTest extends HostCase {

    /** A documents app: serves files named in the uri, 600 KB each; "missing" has none. */
    public static class Documents extends ContentProvider {
        /**
         * 600 KB is 614400 bytes: enough for two progress reports at 256 KB steps before success.
         */
        static final int SIZE = 600 * 1024;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            // Every query returns one row: the last path segment as the name and SIZE as the size.
            c.addRow(new Object[]{uri.getLastPathSegment(), SIZE});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // "missing" plays the unreadable file.
            if ("missing".equals(uri.getLastPathSegment())) throw new FileNotFoundException("gone");
            File f = new File(getContext().getCacheDir(), "served");
            // Each open writes SIZE zero bytes to a cache file and serves it read-only. A write
            // failure is rethrown as FileNotFoundException, the only checked exception openFile
            // declares.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[SIZE]);
            } catch (Exception e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** JS picks a file; the user answers the chooser with resultCode and data. */
    Activity pick(Js js, int resultCode, Intent data) {
        // JS asks for a pick, the picker activity is built from the intent the plugin started, and
        // its chooser is answered with the given result.
        plugin.pickAndCopyFile(js);
        Intent start = shadowOf(app).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(KeepAliveFilePickerActivity.class, start).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(picker).receiveResult(chooser.intent, resultCode, data);
        return picker;
    }

    /** The next result the picker posts to the main thread for JS. */
    static JSONObject nextResult(Js js) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 s.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String v = js.got.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (v != null) return new JSONObject(v);
        }
        throw new AssertionError("JS received no result");
    }

    @Test
    public void batteryOptimisationIsReportedAndRequested() throws Exception {
        Js js = new Js();
        plugin.isIgnoringBatteryOptimizations(js);
        assertEquals("{\"ignoring\":false}", js.next());
        shadowOf((PowerManager) page.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        plugin.isIgnoringBatteryOptimizations(js);
        assertEquals("{\"ignoring\":true}", js.next());
        // The first request opens the per-app dialog with a package: uri.
        plugin.requestIgnoreBatteryOptimizations();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.getAction());
        assertEquals("package:" + app.getPackageName(), dialog.getDataString());
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "com.android.settings.Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        // checkActivities makes starting an unresolved intent fail, and only the settings-list
        // intent is resolvable, so this request ends on the list screen.
        shadowOf(app).checkActivities(true);
        plugin.requestIgnoreBatteryOptimizations();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void pickedFileIsCopiedToDocWithProgressThenSuccess() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "docs");
        Js js = new Js();
        Activity picker = pick(js, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/report.pdf")));
        JSONObject first = nextResult(js);
        assertEquals("progress", first.getString("type"));
        // The first report is at 256 KB of the 600 KB total, the next at 512 KB, and then success
        // follows.
        assertEquals(256 * 1024, first.getLong("done"));
        assertEquals(Documents.SIZE, first.getLong("total"));
        assertEquals(512 * 1024, nextResult(js).getLong("done"));
        JSONObject done = nextResult(js);
        assertEquals("success", done.getString("type"));
        // JS gets the copy's _doc-relative path; the file itself lies under this uni-app's doc
        // folder in external storage.
        assertEquals("_doc/im_upload/report.pdf", done.getString("path"));
        assertEquals("report.pdf", done.getString("name"));
        assertEquals(Documents.SIZE, done.getLong("size"));
        File copy = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pridefen.prod/apps/__UNI__PRIDEFEN/doc/im_upload/report.pdf");
        assertEquals(Documents.SIZE, copy.length());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void cancelledOrUnreadablePickAnswersJsOnce() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "docs");
        Js js = new Js();
        // A cancel answers {"type":"cancel"} once and finishes the picker.
        Activity picker = pick(js, Activity.RESULT_CANCELED, null);
        assertEquals("{\"type\":\"cancel\"}", nextResult(js).toString());
        assertTrue(picker.isFinishing());
        pick(js, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/missing")));
        JSONObject failed = nextResult(js);
        assertEquals("error", failed.getString("type"));
        assertEquals("所选文件读取失败，请重试", failed.getString("message"));
        // With no context bound, the error comes back at once.
        bind(null).pickAndCopyFile(js);
        assertEquals("{\"type\":\"error\",\"message\":\"获取上下文失败\"}", js.next());
    }

    @Test
    public void onlyProgressKeepsTheFilePickCallback() throws Exception {
        Js js = new Js();
        plugin.pickAndCopyFile(js);
        // The reqId on the started intent is what fireFilePick matches results against.
        String reqId = shadowOf(app).getNextStartedActivity().getStringExtra("reqId");
        KeepAlivePlugin.fireFilePick(reqId, new JSONObject().put("type", "progress"));
        KeepAlivePlugin.fireFilePick(reqId, new JSONObject().put("type", "progress"));
        KeepAlivePlugin.fireFilePick(reqId, new JSONObject().put("type", "success"));
        KeepAlivePlugin.fireFilePick(reqId, new JSONObject().put("type", "success"));
        // Two progress reports and the first success arrive; the second success finds no callback,
        // so only 3 values are received.
        assertEquals(3, js.got.size());
    }

    @Test
    public void keyboardBackgroundPaintsTheWindowAndEveryWebView() {
        // Called with the application, which has no window, it must not throw.
        bind(app).fixKeyboardBg();
        FrameLayout root = new FrameLayout(page);
        WebView web = new WebView(page);
        root.addView(web);
        page.setContentView(root);
        plugin.fixKeyboardBg();
        // The color the decor view and every WebView are expected to get.
        int bg = Color.parseColor("#f7f7f7");
        assertEquals(bg, ((ColorDrawable) page.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(bg, shadowOf(web).getBackgroundColor());
        WebView later = new WebView(page);
        root.addView(later);
        // A WebView added later is painted on the next global layout.
        page.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(bg, shadowOf(later).getBackgroundColor());
        // The page recreated after a rotation is painted too.
        PandoraEntry again = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        bind(again).fixKeyboardBg();
        assertEquals(bg, ((ColorDrawable) again.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void weChatCallbacksFinishAndPayAnswersUnpaid() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(pay.isFinishing());
        // The pay callback finishes with RESULT_CANCELED, the unpaid answer.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
