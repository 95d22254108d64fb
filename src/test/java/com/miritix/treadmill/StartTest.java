/*
 * Checks the app's cold start under Robolectric. The application object sets user 1 and starts the
 * socket service, then the device service. The launcher screen sends that signed-in user on to the
 * main screen. A restart without the treadmill.user property picks up the user id that login saved
 * instead.
 */
package com.miritix.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miritix.treadmill.activity.LoginActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.MyApplication;
import com.miritix.treadmill.service.DeviceService;
import com.miritix.treadmill.service.SocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsServicesAndLauncherReachesMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertEquals(1, AppConstant.USERID);
        // Started services come off the queue in the order they were started, so the socket
        // service must come before the device service; swapping the start order in the application
        // fails these two lines.
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // With USERID at 1, the login screen starts the main screen as soon as it is set up and
        // finishes itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.entertainment_layout).isShown());

        // without the treadmill.user setting, a start takes the id that the login saved
        System.clearProperty("treadmill.user");
        try {
            new AppConfig(app).saveUserId(7);
            app.onCreate();
            assertEquals(7, AppConstant.USERID);
        } finally {
            // Restores user 1 for the rest of the run even when the assertion above fails.
            System.setProperty("treadmill.user", "1");
        }
    }
}
