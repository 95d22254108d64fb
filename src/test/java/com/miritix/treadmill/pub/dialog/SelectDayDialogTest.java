package com.miritix.treadmill.pub.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.view.*;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SelectDayDialogTest {

    /** Turns a shown wheel by whole items (positive: to later items). */
    public static void spin(ViewGroup wheel, int items) {
        shadowOf(Looper.getMainLooper()).idle();// lays the wheel out
        FakeApi.drag(wheel, -items * wheel.getChildAt(0).getHeight());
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
