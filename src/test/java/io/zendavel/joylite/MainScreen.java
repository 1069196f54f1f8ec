package io.zendavel.joylite;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.peltanix.ui.activity.YsxMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the main screen as the user meets it after the start (TestApp.startWith first), and taps as a user
 * makes them. The screens drop a click that comes within 500 ms (elapsedRealtime) of the one before, so each tap
 * lets that much time pass on the main looper's clock first.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /** Opens the main screen on its device list tab. */
    public static YsxMainActivity open() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        YsxMainActivity main = Robolectric.buildActivity(YsxMainActivity.class).setup().get();
        TestApp.idle(200);
        return main;
    }

    /** Taps a view that the user can see and use. */
    public static void tap(View view) {
        assertNotNull(view);
        assertEquals("tapped view is visible", View.VISIBLE, view.getVisibility());
        assertTrue("tapped view is enabled", view.isEnabled());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        view.performClick();
    }

    /** Taps the view with this id in the device list row of the camera at position; returns the screen it opens. */
    public static Intent tapInRow(YsxMainActivity main, int position, int viewId) {
        ListView list = (ListView) main.findViewById(R.id.lv_device);
        View row = list.getAdapter().getView(position, null, list);
        tap(row.findViewById(viewId));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a view of from and returns the screen the tap opened. */
    public static Intent tapOpens(Activity from, View view) {
        tap(view);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen opened", next);
        return next;
    }

    /** A finger down and up on the view without moving (a touch on a picture rather than a click). */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** The view with this id in the newest shown window (popups included) that has one; null when none has. */
    public static View inWindows(int id) {
        List<View> roots = windowRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The root views of the shown windows (popups included), oldest first. */
    public static List<View> windowRoots() {
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }
}
