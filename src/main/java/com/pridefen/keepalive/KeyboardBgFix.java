/*
 * Paints one light background colour onto the window, its decor view and every WebView under it,
 * so no dark area shows while the keyboard resizes the layout. apply runs once per Activity: it
 * paints straight away, then adds a global layout listener that repaints the decor view and walks
 * the tree again through setBgRecursive on every layout pass. Errors are only logged or swallowed.
 */
package com.pridefen.keepalive;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 给窗口和 WebView 铺底色，避免键盘弹起时出现黑底。
 * 每个 Activity 只生效一次；整个方法包 try/catch，异常只记日志。
 */
public class KeyboardBgFix {

    private static final String TAG = "KeyboardBgFix";

    // 页面背景色
    private static final String BG_COLOR = "#f7f7f7";

    /**
     * Activities already painted, held weakly: each is added on its first call, even if painting
     * then throws, and a recreated or second Activity is painted too.
     */
    private static final Set<Activity> sApplied = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * 给 WebView 和外层容器铺上背景色，避免键盘弹起时黑屏。
     */
    public static void apply(final Activity activity) {
        if (sApplied.contains(activity)) return;
        sApplied.add(activity);

        // Parsed once and captured by the listener, so every repaint uses the same int.
        final int bg = Color.parseColor(BG_COLOR);

        try {
            // 1) 窗口主体铺色
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(bg));
            activity.getWindow().getDecorView().setBackgroundColor(bg);

            // 2) 递归遍历 DecorView 子树，给所有 WebView 铺色
            setBgRecursive(activity.getWindow().getDecorView(), bg);

            // 3) 再次给 DecorView Root 加 layout listener（布局变化时重新铺）
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Runs on every layout pass, so WebViews added after the first
                                // paint also get the colour.
                                activity.getWindow().getDecorView().setBackgroundColor(bg);
                                setBgRecursive(activity.getWindow().getDecorView(), bg);
                            } catch (Exception ignored) {}
                        }
                    });
        } catch (Exception e) {
            Logs.w(TAG, "apply 异常 " + e.toString());
        }
    }

    /**
     * 递归给 WebView 子树铺色
     */
    private static void setBgRecursive(View v, int color) {
        if (v instanceof WebView) {
            try {
                v.setBackgroundColor(color);
            } catch (Exception ignored) {}
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setBgRecursive(vg.getChildAt(i), color);
            }
        }
    }
}
