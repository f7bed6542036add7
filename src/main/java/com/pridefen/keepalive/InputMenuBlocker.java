/*
 * Keeps the system's text menu out of the way of the page's own floating menu for the chat input,
 * and tells JS through KeepAlivePlugin.fireInputMenu and fireInputMenuWithSel when to show or
 * close that menu. set and setMenuGuard wrap the Activity window's Window.Callback once with a
 * proxy that forwards every call to the original. The proxy finishes floating action modes while
 * blocking (or the guard with the page's menu open) is on, sends "close" for a touch going down
 * outside the input while the menu is open, and turns a long press on the input with the keyboard
 * closed into the long-press event. All state is static and shared by every window.
 */
package com.pridefen.keepalive;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 输入菜单屏蔽：拦截系统浮动文本菜单，改由 JS 绘制本地菜单。
 */
public final class InputMenuBlocker {

    /** 是否屏蔽系统输入菜单（disableInputMenu） */
    private static boolean sBlocking = false;
    /** 菜单守护：本地菜单打开时拒绝系统浮动菜单 */
    private static boolean sGuard = false;
    /** 页面本地菜单是否打开 */
    private static boolean sMenuOpen = false;
    /** 键盘是否已关闭 */
    private static boolean sKbdClosed = false;
    /** 输入框是否有字：有字发 longpress，无字发 paste */
    private static boolean sHasText = false;
    /** 输入框区域（屏幕 px）；未设置时为空矩形，任何触摸都算在框外 */
    private static final RectF sInputRect = new RectF();

    private InputMenuBlocker() {
    }

    /** 开/关输入菜单屏蔽，首次调用时包装窗口回调。 */
    static void set(Activity activity, boolean on) {
        sBlocking = on;
        wrap(activity);
    }

    /** 开/关菜单守护，首次调用时包装窗口回调。 */
    static void setMenuGuard(Activity activity, boolean on) {
        sGuard = on;
        wrap(activity);
    }

    static void setMenuOpen(boolean on, Context ctx) {
        sMenuOpen = on;
    }

    static void setKbdClosed(boolean closed) {
        sKbdClosed = closed;
    }

    static void setLongPressHasText(boolean has) {
        sHasText = has;
    }

    /** 页面 px → 屏幕 px（乘以屏幕密度；ctx 为 null 时按 1） */
    static void setInputRect(Context ctx, double left, double top, double right, double bottom) {
        float d = ctx != null ? ctx.getResources().getDisplayMetrics().density : 1f;
        sInputRect.set((float) (left * d), (float) (top * d), (float) (right * d), (float) (bottom * d));
    }

    /** no-IME 模式：开启时不弹软键盘并收起已有键盘，输入框保留焦点和光标。 */
    static void setNoIme(boolean on, Context ctx) {
        if (!(ctx instanceof Activity)) return;
        TextView tv = findImeTextView((Activity) ctx);
        if (tv == null) return;
        tv.setShowSoftInputOnFocus(!on);
        if (on) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
        }
    }

    /** 焦点 View 是 TextView 时返回它，否则返回窗口里第一个可编辑的 TextView；都没有返回 null。 */
    static TextView findImeTextView(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus instanceof TextView) return (TextView) focus;
        return findEditor(activity.getWindow().getDecorView());
    }

    private static TextView findEditor(View v) {
        if (v instanceof TextView && v.onCheckIsTextEditor()) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextView tv = findEditor(vg.getChildAt(i));
                if (tv != null) return tv;
            }
        }
        return null;
    }

    /** 包装窗口回调（每个窗口只包一次） */
    private static void wrap(Activity activity) {
        Window w = activity.getWindow();
        Window.Callback cb = w.getCallback();
        if (cb != null && Proxy.isProxyClass(cb.getClass()) && Proxy.getInvocationHandler(cb) instanceof Guard) return;
        w.setCallback((Window.Callback) Proxy.newProxyInstance(InputMenuBlocker.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new Guard(activity, cb)));
    }

    /** 长按事件：有字 longpress，无字 paste，带 IME TextView 的选区 */
    private static void fireLongPress(Activity activity) {
        TextView tv = findImeTextView(activity);
        KeepAlivePlugin.fireInputMenuWithSel(sHasText ? "longpress" : "paste",
                tv != null ? tv.getSelectionStart() : -1, tv != null ? tv.getSelectionEnd() : -1);
    }

    /** Forwards every Window.Callback call to the original, except what it refuses or consumes. */
    private static final class Guard implements InvocationHandler {
        private final Activity mActivity;
        private final Window.Callback mOrig;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /** 按下点（屏幕 px），用于 touch slop 判断 */
        private float mDownX;
        private float mDownY;
        /** 本次触摸已判定为长按：其余事件不再交给页面 */
        private boolean mLongPressed;

        private final Runnable mLongPress = new Runnable() {
            @Override
            public void run() {
                mLongPressed = true;
                fireLongPress(mActivity);
                // The views get a cancel, so the press neither focuses the input nor raises the
                // keyboard.
                long now = SystemClock.uptimeMillis();
                MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
                mOrig.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
        };

        Guard(Activity activity, Window.Callback orig) {
            mActivity = activity;
            mOrig = orig;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("onActionModeStarted".equals(name) && refuse((ActionMode) args[0])) return null;
            if ("dispatchTouchEvent".equals(name) && consume((MotionEvent) args[0])) return true;
            try {
                return method.invoke(mOrig, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /** 浮动菜单（系统复制/粘贴条）：守护或屏蔽时立即结束；屏蔽时改发长按事件。 */
        private boolean refuse(ActionMode mode) {
            if (mode == null || mode.getType() != ActionMode.TYPE_FLOATING) return false;
            if (sGuard && sMenuOpen) {
                mode.finish();
                return true;
            }
            if (!sBlocking) return false;
            // Sent before finish, which may collapse the selection it reads.
            fireLongPress(mActivity);
            mode.finish();
            return true;
        }

        /** 返回 true 时事件不再交给页面 */
        private boolean consume(MotionEvent ev) {
            if (!sBlocking) return false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLongPressed = false;
                    mHandler.removeCallbacks(mLongPress);
                    boolean inside = sInputRect.contains(ev.getRawX(), ev.getRawY());
                    // The touch still reaches the page after "close".
                    if (sMenuOpen && !inside) KeepAlivePlugin.fireInputMenu("close");
                    if (inside && sKbdClosed) {
                        mDownX = ev.getRawX();
                        mDownY = ev.getRawY();
                        // Posted before the views see the down, so it runs ahead of their own long
                        // press check.
                        mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
                    if (Math.hypot(ev.getRawX() - mDownX, ev.getRawY() - mDownY) > slop) {
                        mHandler.removeCallbacks(mLongPress);
                    }
                    return mLongPressed;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(mLongPress);
                    return mLongPressed;
                default:
                    return mLongPressed;
            }
        }
    }
}
