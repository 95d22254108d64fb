package com.miritix.treadmill.pub.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.miritix.treadmill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectDayDialogTest {

    /** Drags a shown wheel by whole items, slowly enough not to fling (positive: to later items). */
    public static void spin(ViewGroup wheel, int items) {
        shadowOf(Looper.getMainLooper()).idle();// lays the wheel out
        int step = wheel.getChildAt(0).getHeight();
        int slop = ViewConfiguration.get(wheel.getContext()).getScaledTouchSlop() + 1;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        float sign = items > 0 ? -1 : 1;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100_000, MotionEvent.ACTION_MOVE, x, y + sign * slop, 0));
        float end = y + sign * (slop + Math.abs(items) * step);
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200_000, MotionEvent.ACTION_MOVE, x, end, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300_000, MotionEvent.ACTION_UP, x, end, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dayCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectDayDialog dialog = new SelectDayDialog(activity);
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        ViewGroup year = shown.findViewById(R.id.year_wheel);
        ViewGroup month = shown.findViewById(R.id.month_wheel);
        ViewGroup day = shown.findViewById(R.id.day_wheel);
        assertEquals("1990-06-06", dialog.getDate());
        spin(month, -4);// February of a common year
        spin(day, 40);
        assertEquals("1990-02-28", dialog.getDate());
        spin(year, 2);// a leap year adds the 29th
        spin(day, 5);
        assertEquals("1992-02-29", dialog.getDate());
        spin(month, 1);
        spin(day, 5);
        assertEquals("1992-03-31", dialog.getDate());
        spin(month, 1);// April has no 31st
        assertEquals("1992-04-30", dialog.getDate());
        spin(month, -2);
        assertEquals("1992-02-29", dialog.getDate());
        spin(year, 1);// the year wheel alone shortens February
        assertEquals("1993-02-28", dialog.getDate());
        spin(year, 7);// 2000: a century year divisible by 400
        spin(day, 5);
        assertEquals("2000-02-29", dialog.getDate());
    }
}
