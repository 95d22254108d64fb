/*
 * Robolectric tests of the app with AppConstant.IS_SINGLE_VERSION set. In this mode the login
 * screen finishes at once and the main screen lacks the settings icon. Tapping a Bluetooth icon or
 * a prompt button opens a scan dialog, and picking its one listed treadmill connects without any
 * server request. setUp sets the static flags, grants the Bluetooth and location permissions,
 * starts a FakeApi and creates DeviceService before every test. tearDown clears the version flag
 * and stops the fake server. The helpers drive the scan dialog and the permission answers after
 * idling the main looper.
 */
package com.miritix.treadmill.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.EntertainmentPlayActivity;
import com.miritix.treadmill.activity.EntertainmentSettingActivity;
import com.miritix.treadmill.activity.LoginActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.service.DeviceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import treadmill.Treadmill;

/** The single version (AppConstant.IS_SINGLE_VERSION): no login, no server, its own scan dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SingleVersionTest {
    private Application app;
    private FakeApi api;

    @Before
    public void setUp() throws Exception {
        // The flags are static and read when screens and the service start, so they must be set
        // first. IS_CONNECT is cleared because an earlier test may have left it true.
        AppConstant.IS_SINGLE_VERSION = true;
        AppConstant.IS_CONNECT = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        api = new FakeApi();
        new Treadmill();
        Robolectric.buildService(DeviceService.class).create();
    }

    @After
    public void tearDown() {
        // IS_CONNECT is left as it is here, since setUp clears it before the next test.
        AppConstant.IS_SINGLE_VERSION = false;
        api.stop();
    }

    @Test
    public void launcherOpensItsMainScreenWhichScansAndConnects() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // the single version's layout: no settings, rankings or races
        assertNull(main.findViewById(R.id.setting_img));
        assertTrue(main.findViewById(R.id.train_layout).isShown());

        main.findViewById(R.id.ble_img).performClick();
        pickTheTreadmill();
        assertTrue(AppConstant.IS_CONNECT);
        assertEquals(app.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
        // This waits for a server request, and the result of the wait is ignored. The assertion
        // that follows then proves that no request reached the fake server while connecting.
        FakeApi.idleUntil(() -> !api.requests.isEmpty());
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void settingScreenConnectsThroughItsPromptThenStarts() {
        ActivityController<EntertainmentSettingActivity> setting = Robolectric.buildActivity(EntertainmentSettingActivity.class,
                new Intent().putExtra("bundle", bundle())).setup();
        setting.get().findViewById(R.id.post_btn).performClick();
        // Without a connection the post button shows a prompt instead of starting, and the
        // prompt's neutral button opens the scan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pickTheTreadmill();
        assertEquals(app.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());

        // After the connection, the same button now starts the play screen.
        setting.get().findViewById(R.id.post_btn).performClick();
        assertEquals(EntertainmentPlayActivity.class.getName(),
                shadowOf(setting.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedOrCancelledPermissionIsNotAskedAgain() {
        // Only the scan permission is denied, so the screens must request it.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ble_img).performClick();
        refuseThenCancel(main);
        EntertainmentSettingActivity setting = Robolectric.buildActivity(EntertainmentSettingActivity.class,
                new Intent().putExtra("bundle", bundle())).setup().get();
        setting.findViewById(R.id.post_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        refuseThenCancel(setting);
    }

    /** The runner refuses the Bluetooth request, then a second answer comes with no results: neither asks again. */
    private static void refuseThenCancel(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The answer denies the first permission and grants the rest, as 0 equals
        // PERMISSION_GRANTED. The request code 3 has to match the one the screens handle.
        screen.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        // An empty result array is the form a cancelled request takes.
        screen.onRequestPermissionsResult(3, asked.requestedPermissions, new int[0]);
        // The last request is still the same object, so neither answer led to a new request.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    /** The scan dialog lists the treadmill in range; the runner picks it. */
    private static void pickTheTreadmill() {
        // The looper is idled so that the posted scan dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Exactly one treadmill is expected in range, so item 0 is the one to pick.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(FakeApi.idleUntil(() -> AppConstant.IS_CONNECT));
        // The looper is idled again so the success toast posted after connecting is shown before
        // the tests read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.os.Bundle bundle() {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putInt("businessType", 1);
        return bundle;
    }
}
