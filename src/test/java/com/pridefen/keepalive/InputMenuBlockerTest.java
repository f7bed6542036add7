/*
 * Tests how the plugin handles the system text menu, long presses and taps on an EditText, driven
 * through the same setters JS calls, with events read from the Js callback registered by
 * onInputMenu. showInput runs before each test: it resets the plugin's statically held flags and
 * builds a page holding one input with "hello" selected from 1 to 3. systemMenu, inputRectFromJs
 * and touch act out a long-press menu, JS reporting the input's bounds, and a finger on screen.
 * touches records which actions still reach the views, so a test can tell swallowed events from
 * delivered ones.
 */
package com.pridefen.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The input menu, no-IME mode and the selection, as JS drives them. */
public class InputMenuBlockerTest extends HostCase {
    /**
     * Receives every input-menu event as text, such as "longpress|1,3", "paste|0,0" or "close";
     * each test registers it anew.
     */
    private final Js menu = new Js();
    private EditText input;
    /** Touch actions that reached the page's views. */
    private final List<Integer> touches = new ArrayList<>();
    /** Whether the system text menu last started is still open. */
    private boolean systemMenuOpen;

    @Before
    public void showInput() {
        // The blocker keeps its state statically: what earlier tests left is set back.
        plugin.disableInputMenu(false);
        plugin.setMenuGuard(false);
        plugin.setMenuOpen(false);
        plugin.setKbdClosed(false);
        plugin.setInputRect(0, 0, 0, 0);
        plugin.onInputMenu(menu);
        FrameLayout root = new FrameLayout(page);
        // List.add returns true, so the root consumes whatever touches reach it and records each
        // action.
        root.setOnTouchListener((v, e) -> touches.add(e.getActionMasked()));
        input = new EditText(page);
        input.setText("hello");
        // The negation turns add's true into false, so the action is recorded but the EditText
        // still handles the touch itself.
        input.setOnTouchListener((v, e) -> !touches.add(e.getActionMasked()));
        // 100 by 50 px is the size inputRectFromJs reports to the plugin.
        root.addView(input, 100, 50);
        page.setContentView(root);
        input.requestFocus();
        // This selection is the "1,3" that the longpress event carries.
        input.setSelection(1, 3);
        idle(0);
    }

    /** The system's floating text menu starts over the input, as a long press on it would. */
    void systemMenu() {
        // Reset first, so afterwards the flag shows only whether this call's menu was created and
        // not yet destroyed.
        systemMenuOpen = false;
        input.startActionMode(new ActionMode.Callback() {
            // Returning true lets the mode start, and the assignment records that creation
            // happened.
            @Override public boolean onCreateActionMode(ActionMode m, Menu items) { return systemMenuOpen = true; }
            @Override public boolean onPrepareActionMode(ActionMode m, Menu items) { return false; }
            @Override public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode m) { systemMenuOpen = false; }
        }, ActionMode.TYPE_FLOATING);
    }

    /** A touch at x, y from the input's top left corner on screen. */
    /** JS gives the input's bounds in page px. */
    void inputRectFromJs() {
        int[] origin = new int[2];
        input.getLocationOnScreen(origin);
        float density = page.getResources().getDisplayMetrics().density;
        // Screen px are divided by density to give page px. For example, at density 2 an input at
        // screen 0,80 is reported as 0,40 to 50,65.
        plugin.setInputRect(origin[0] / density, origin[1] / density, (origin[0] + 100) / density, (origin[1] + 50) / density);
    }

    void touch(int action, float x, float y) {
        int[] origin = new int[2];
        input.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        // The offset from the input's screen origin makes x and y relative to the input; meta
        // state is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0);
        // Dispatching at the decor view sends the event through the whole window, so anything
        // intercepting above the content views sees it first.
        page.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void systemTextMenuGivesWayToTheLongPressEventUntilJsTurnsBlockingOff() throws Exception {
        // With longPressHasText on, the event carries the selection 1,3. After the text is emptied
        // and the flag is off, the refused menu is reported as "paste|0,0".
        plugin.setLongPressHasText(true);
        plugin.disableInputMenu(true);
        systemMenu();
        // While blocking is on, the menu is never created and JS gets an event instead.
        assertFalse(systemMenuOpen);
        assertEquals("longpress|1,3", menu.next());
        input.setText("");
        plugin.setLongPressHasText(false);
        systemMenu();
        assertEquals("paste|0,0", menu.next());
        // With blocking off, the menu opens and JS is sent nothing.
        plugin.disableInputMenu(false);
        systemMenu();
        assertTrue(systemMenuOpen);
        assertQuiet(menu);
    }

    @Test
    public void withTheKeyboardClosedALongPressOnTheInputIsTheEventAndATapIsNot() throws Exception {
        plugin.disableInputMenu(true);
        plugin.setKbdClosed(true);
        plugin.setLongPressHasText(true);
        inputRectFromJs();
        // A down and an up half a long-press timeout apart make a tap, and nothing is sent even
        // after the full timeout has passed.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(ViewConfiguration.getLongPressTimeout() / 2);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(ViewConfiguration.getLongPressTimeout());
        assertQuiet(menu);
        touches.clear();
        // A down, a 1 px move and a hold past the timeout count as a long press, reported with the
        // input's current selection.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 11, 10);
        idle(ViewConfiguration.getLongPressTimeout());
        assertEquals("longpress|" + input.getSelectionStart() + "," + input.getSelectionEnd(), menu.next());
        touch(MotionEvent.ACTION_UP, 10, 10);
        // After the long press the views get cancel rather than the later up.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL), touches);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 80 px from the down point, held past the timeout, sends nothing.
        touch(MotionEvent.ACTION_MOVE, 90, 10);
        idle(ViewConfiguration.getLongPressTimeout());
        assertQuiet(menu);
    }

    @Test
    public void aTouchOutsideTheInputClosesThePageMenu() throws Exception {
        plugin.disableInputMenu(true);
        inputRectFromJs();
        plugin.setMenuOpen(true);
        // A touch inside the rect reported from JS leaves the open page menu alone, while one at
        // 300,300 outside it sends "close".
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertQuiet(menu);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        assertEquals("close", menu.next());
        // The outside touch still reaches the page's views as a down.
        assertEquals(MotionEvent.ACTION_DOWN, (int) touches.get(touches.size() - 1));
        plugin.setMenuOpen(false);
        // Once JS marks the menu closed, outside touches send nothing.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        assertQuiet(menu);
    }

    @Test
    public void theGuardRefusesTheSystemMenuWhileThePageMenuIsOpen() throws Exception {
        // The guard works without disableInputMenu: it refuses the system menu only while the page
        // menu is open, and sends JS nothing.
        plugin.setMenuGuard(true);
        plugin.setMenuOpen(true);
        systemMenu();
        assertFalse(systemMenuOpen);
        plugin.setMenuOpen(false);
        systemMenu();
        assertTrue(systemMenuOpen);
        assertQuiet(menu);
    }

    @Test
    public void noImeModeKeepsTheKeyboardDownAndTheCaret() {
        InputMethodManager imm = (InputMethodManager) page.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the test checks that setNoIme hides it, not only that it
        // stops it opening.
        imm.showSoftInput(input, 0);
        plugin.setNoIme(true);
        assertFalse(input.getShowSoftInputOnFocus());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(input.isFocused());
        assertEquals(1, input.getSelectionStart());
        // Turning no-IME mode off restores showing the keyboard on focus.
        plugin.setNoIme(false);
        assertTrue(input.getShowSoftInputOnFocus());
    }

    @Test
    public void selectionOfTheInputOrNull() throws Exception {
        Js js = new Js();
        plugin.getSelection(js);
        // The focused input's selection is returned as JSON.
        assertEquals("{\"start\":1,\"end\":3}", js.next());
        // Once the content holds no input, the answer is "null".
        page.setContentView(new FrameLayout(page));
        plugin.getSelection(js);
        assertEquals("null", js.next());
        // A plugin bound to the application instead of the page also answers "null".
        bind(app).getSelection(js);
        assertEquals("null", js.next());
    }
}
