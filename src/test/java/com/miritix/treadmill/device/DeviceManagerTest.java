/*
 * Exercises device management with a Treadmill object and a created DeviceService. It covers
 * scanning and binding a new treadmill, marking and reconnecting history entries, pull-to-refresh,
 * the permission prompt, a history device that never turns up, and the main screen reconnecting
 * the last device on resume. Before each test, setUp clears the connected flag and grants the
 * Bluetooth and location permissions. FakeApi serves the model list, a two-entry connection
 * history and a bind id of 70001. open() reaches the screen through the main screen's Bluetooth
 * button and returns once both history rows are listed.
 */
package com.miritix.treadmill.device;

import static com.miritix.treadmill.FakeApi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.DeviceManagerActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.pub.AppConfig;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import treadmill.Treadmill;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    /**
     * A history address that no scan or connection in these tests provides, so its row stays
     * unconnected.
     */
    private static final String OTHER = "C4:7A:10:00:00:02";
    private Application app;
    private FakeApi api;
    private Treadmill treadmill;

    @Before
    public void setUp() throws Exception {
        // IS_CONNECT is a static flag, so a connection made by an earlier test would otherwise
        // carry over.
        AppConstant.IS_CONNECT = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        api = new FakeApi();
        api.answer("deviceList", "{\"code\":1,\"data\":[{\"device_title\":\"HNK-R1\"},{\"device_title\":\"HNK-T100\"}]}");
        // OTHER is row 0 and the treadmill's address is row 1; the tests pick rows by these
        // positions.
        api.answer("deviceConnectedHistory", "{\"code\":1,\"data\":[{\"device_mac\":\"" + OTHER
                + "\",\"device_title\":\"HNK-T100\"},{\"device_mac\":\"" + Treadmill.ADDRESS + "\",\"device_title\":\"HNK-R1\"}]}");
        api.answer("bindDevice", "{\"code\":1,\"data\":{\"bind_id\":70001}}");
        treadmill = new Treadmill();
        Robolectric.buildService(DeviceService.class).create();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** The main screen's Bluetooth button opens device management, which lists the history. */
    private DeviceManagerActivity open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.ble_img).performClick();
        // The main screen is paused, as it would be when the next screen covers it.
        controller.pause();
        DeviceManagerActivity activity = Robolectric.buildActivity(DeviceManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertTrue(FakeApi.idleUntil(() -> list.getAdapter().getCount() == 2));
        return activity;
    }

    @Test
    public void addScansConnectsAndBindsTheTreadmill() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A scanned device whose name, HNK-X9, is not among the server's models.
        BluetoothDevice unknown = adapter.getRemoteDevice("C4:7A:10:00:00:09");
        shadowOf(unknown).setName("HNK-X9");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(unknown, null, -70, 0));
        DeviceManagerActivity activity = open();
        // The history request carries the user id, which the start set to 1.
        assertEquals("1", api.last("deviceConnectedHistory").get("userid"));

        activity.findViewById(R.id.add_btn).performClick();
        // Lets the scan results reach the dialog's list before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // only the models the server knows
        assertEquals(1, found.getAdapter().getCount());
        View row = found.getAdapter().getView(0, null, found);
        assertEquals(Treadmill.NAME, text(row, R.id.name_text));
        // Choosing the row connects the device and binds it through bindDevice with its name and
        // address. The returned bind id 70001 ends up on the treadmill, and the screen closes with
        // RESULT_OK.
        found.performItemClick(row, 0, 0);

        assertTrue(FakeApi.idleUntil(() -> activity.isFinishing()));
        assertEquals(Treadmill.NAME, api.last("bindDevice").get("device_title"));
        assertEquals(Treadmill.ADDRESS, api.last("bindDevice").get("device_mac"));
        assertEquals(70001, treadmill.getBindId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void historyMarksTheConnectedOneConnectsRefreshesAndOpensSettings() {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Reports the treadmill's address as GATT-connected so that the history can mark it.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Treadmill.ADDRESS));
        DeviceManagerActivity activity = open();
        ListView list = activity.findViewById(R.id.listview);
        // Only row 1, the connected treadmill, shows its status text.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.status_text).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.status_text).getVisibility());
        assertTrue(text(activity, R.id.title_more_text).endsWith("1"));

        // pull the list down
        int requests = api.requests.size();
        // Dragging 390 pixels down on the refresh layout asks for the history again; afterwards
        // the list must be back at rest with no translation left.
        FakeApi.drag(activity.findViewById(R.id.refresh_layout), 390);
        assertTrue(FakeApi.idleUntil(() -> api.requests.size() > requests && list.getAdapter().getCount() == 2));
        assertEquals(0f, list.getTranslationY(), 0f);

        activity.findViewById(R.id.sound_layout).performClick();
        // The sound row opens the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(FakeApi.idleUntil(() -> activity.isFinishing()));
        // Picking the treadmill's row connects and binds it, then closes the screen.
        assertTrue(AppConstant.IS_CONNECT);
        assertEquals(70001, treadmill.getBindId());
    }

    @Test
    public void aRefusedOrCancelledPermissionIsNotAskedAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        DeviceManagerActivity activity = open();
        activity.findViewById(R.id.add_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Answers request code 3 with BLUETOOTH_SCAN refused, then with an empty result as a
        // cancelled prompt returns. Neither answer may raise a new prompt, so the last request is
        // still the first one.
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, new int[0]);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aHistoryDeviceOutOfRangeIsNotFound() {
        DeviceManagerActivity activity = open();
        ListView list = activity.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // OTHER is never found: 11 seconds of looper time let the search give up with the
        // search_none toast, and the screen stays open and unconnected.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.search_none), ShadowToast.getTextOfLatestToast());
        assertFalse(AppConstant.IS_CONNECT);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mainScreenReconnectsTheLastTreadmillOnResume() {
        // A saved last device makes the main screen connect to it and bind it without any tap.
        new AppConfig(app).saveLastDeviceImf(Treadmill.NAME, Treadmill.ADDRESS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FakeApi.idleUntil(() -> api.last("bindDevice") != null));
        assertTrue(AppConstant.IS_CONNECT);
        assertEquals(Treadmill.ADDRESS, api.last("bindDevice").get("device_mac"));

        // Dropping the link toasts connect_break; the next resume reconnects and toasts
        // connect_success.
        treadmill.dropConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.connect_break), ShadowToast.getTextOfLatestToast());
        main.pause().resume();
        assertTrue(FakeApi.idleUntil(() -> AppConstant.IS_CONNECT));
        assertEquals(app.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
    }
}
