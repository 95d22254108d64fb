/*
 * Drives DeviceService with a Treadmill object acting as the Bluetooth device. The test talks to
 * the service only by broadcast: it sends command Intents on DEVICE_ACTIVITY_BOARDCAST and records
 * every DEVICE_SERVICE_BOARDCAST Intent into heard. Time passes only when the main looper is idled
 * through seconds(), so countdowns, scan timeouts and periodic data reports happen at those calls.
 * The tests cover scanning and connecting, reconnecting by address, the start countdown and
 * running data, and pause, restart and stop. They also cover a lost link and the static encode and
 * parse of frames.
 */
package com.miritix.treadmill.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.entity.DataEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import treadmill.Treadmill;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    private Application app;
    private Treadmill treadmill;
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // IS_CONNECT is static and outlives a test, so it is reset before each one.
        AppConstant.IS_CONNECT = false;
        app = RuntimeEnvironment.getApplication();
        treadmill = new Treadmill();
        // Only onCreate runs; every command afterwards reaches the service as a broadcast.
        Robolectric.buildService(DeviceService.class).create();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(DeviceConstant.DEVICE_SERVICE_BOARDCAST));
    }

    @Test
    public void scanListsTreadmillsOnlyAndConnectSavesTheDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Speaker");
        // A device that is not a treadmill shows up in the scan; the SEND_LIST reply must leave it
        // out.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(speaker, null, -50, 0));

        send(command(DeviceConstant.SEARCH));
        ArrayList<BluetoothDevice> list = last(DeviceConstant.SEND_LIST).getParcelableArrayListExtra("list");
        // A single entry: the treadmill, not the speaker.
        assertEquals(1, list.size());
        assertEquals(Treadmill.NAME, list.get(0).getName());
        // a scan that found a treadmill ends without a failure
        seconds(11);
        // Eleven seconds of looper time go by with no SEARCH_FAIL, because this scan found a
        // treadmill.
        assertNull(last(DeviceConstant.SEARCH_FAIL));

        // The address from the list is used to connect; the reply carries name and address, which
        // are also saved as the last device.
        send(command(DeviceConstant.CONNECT).putExtra("extra", list.get(0).getAddress()));
        Intent connected = last(DeviceConstant.DISCOVER_SERVICES);
        assertEquals(Treadmill.NAME, connected.getStringExtra("extra"));
        assertEquals(Treadmill.ADDRESS, connected.getStringExtra("extra2"));
        assertTrue(AppConstant.IS_CONNECT);
        assertArrayEquals(new String[]{Treadmill.NAME, Treadmill.ADDRESS}, new AppConfig(app).getLastDeviceImf());

        send(command(DeviceConstant.SEND_ID).putExtra("extraInt", 70001));
        // The number sent with SEND_ID ends up as the treadmill's bind id.
        assertEquals(70001, treadmill.getBindId());
    }

    @Test
    public void searchWithAnAddressReconnectsOrFails() {
        // With an address, SEARCH connects to it directly, as the DISCOVER_SERVICES reply shows.
        send(command(DeviceConstant.SEARCH).putExtra("extra", Treadmill.ADDRESS));
        assertEquals(Treadmill.ADDRESS, last(DeviceConstant.DISCOVER_SERVICES).getStringExtra("extra2"));

        send(command(DeviceConstant.SEARCH).putExtra("extra", "00:11:22:33:44:66"));
        // No device has this address, so after eleven seconds the latest broadcast is SEARCH_FAIL.
        seconds(11);
        assertEquals(DeviceConstant.SEARCH_FAIL, heard.get(heard.size() - 1).getIntExtra("command", -1));
    }

    @Test
    public void startCountsDownThenReportsTheRun() {
        connect();
        send(command(DeviceConstant.SEND_START));
        seconds(3);
        // Three seconds produce THREE, TWO and ONE, then START, as the last four broadcasts.
        assertEquals(DeviceConstant.THREE, heard.get(heard.size() - 4).getIntExtra("command", -1));
        assertEquals(DeviceConstant.TWO, heard.get(heard.size() - 3).getIntExtra("command", -1));
        assertEquals(DeviceConstant.ONE, heard.get(heard.size() - 2).getIntExtra("command", -1));
        assertEquals(DeviceConstant.START, heard.get(heard.size() - 1).getIntExtra("command", -1));

        send(command(DeviceConstant.SEND_SPEED).putExtra("extraFloat", 12f));
        seconds(60);
        DataEntity data = (DataEntity) last(DeviceConstant.DATA).getSerializableExtra("data");
        // Sixty seconds at 12 km/h: time 60 and distance 12 / 60 = 0.2 km; the three-second
        // countdown is not counted in the time.
        assertEquals(60, data.getTime());
        assertEquals(0.2f, data.getDistance(), 0.002f);
        assertEquals(12, data.getCalorie(), 1);
        assertEquals(12f, data.getSpeed(), 0f);
        assertEquals(172, data.getFrequency());
        assertEquals(0, data.getLockStatus());

        // ADD_SPEED raises 12 to 12.5, and CHANGE_LOCK 1 sets lock status 1; both show in the data
        // report one second later.
        send(command(DeviceConstant.ADD_SPEED));
        send(command(DeviceConstant.CHANGE_LOCK).putExtra("extraInt", 1));
        seconds(1);
        data = (DataEntity) last(DeviceConstant.DATA).getSerializableExtra("data");
        assertEquals(12.5f, data.getSpeed(), 0f);
        assertEquals(1, data.getLockStatus());
    }

    @Test
    public void pauseReportsTheBeltSpeedRestartAndStopFollow() {
        connect();
        send(command(DeviceConstant.SEND_START));
        send(command(DeviceConstant.SEND_SPEED).putExtra("extraFloat", 8f));
        seconds(5);
        send(command(DeviceConstant.PAUSE));
        // The first PAUSE reply carries the speed at the moment of pausing; a later PAUSE reply
        // two seconds on carries 0.0.
        assertEquals("8.0", last(DeviceConstant.PAUSE).getStringExtra("extra"));
        seconds(2);
        assertEquals("0.0", last(DeviceConstant.PAUSE).getStringExtra("extra"));

        // Cleared so last() sees only broadcasts sent after the restart.
        heard.clear();
        send(command(DeviceConstant.RESTART));
        seconds(1);
        // The run clock read 2 at the pause (5 s minus the 3 s countdown) and goes on without a
        // new countdown, so one second later it reads 3.
        assertEquals(3, ((DataEntity) last(DeviceConstant.DATA).getSerializableExtra("data")).getTime());
        // the runner's own pause button
        treadmill.pressPause();
        seconds(0);
        // A pause from the treadmill's own button is reported like a commanded one, with the
        // resumed speed 8.0.
        assertEquals("8.0", last(DeviceConstant.PAUSE).getStringExtra("extra"));

        send(command(DeviceConstant.STOP));
        assertEquals(DeviceConstant.STOP, heard.get(heard.size() - 1).getIntExtra("command", -1));
    }

    @Test
    public void lostConnectionBreaks() {
        connect();
        treadmill.dropConnection();
        // seconds(0) runs the queued disconnect handling, after which the service has broadcast
        // CONNECT_BREAK and cleared IS_CONNECT.
        seconds(0);
        assertEquals(DeviceConstant.CONNECT_BREAK, heard.get(heard.size() - 1).getIntExtra("command", -1));
        assertFalse(AppConstant.IS_CONNECT);
    }

    @Test
    public void commandsAreEncodedAsFrames() {
        // Commands with a value carry it inside the frame, and every frame starts with 0xA5;
        // SEARCH has no frame, so encode returns null.
        assertArrayEquals(bytes(0xA5, 0x0C, 0x02, 0x00, 0x41, 0x4F),
                DeviceService.encode(command(DeviceConstant.SEND_SPEED).putExtra("extraFloat", 6.5f)));
        assertArrayEquals(bytes(0xA5, 0x0A, 0x04, 0x01, 0x02, 0x03, 0x04, 0x0A),
                DeviceService.encode(command(DeviceConstant.SEND_ID).putExtra("extraInt", 0x01020304)));
        assertArrayEquals(bytes(0xA5, 0x19, 0x01, 0x01, 0x19),
                DeviceService.encode(command(DeviceConstant.CHANGE_LOCK).putExtra("extraInt", 1)));
        assertArrayEquals(bytes(0xA5, 0x10, 0x00, 0x10), DeviceService.encode(command(DeviceConstant.PAUSE)));
        assertNull(DeviceService.encode(command(DeviceConstant.SEARCH)));
    }

    @Test
    public void treadmillFramesAreParsedAndBrokenOnesDropped() {
        // time 75 s, 250 m, 15 kcal, 8.5 km/h, cadence 151, locked
        DataEntity data = (DataEntity) DeviceService.parse(bytes(0xA5, 0x0F, 0x0B, 0x00, 0x4B, 0x00, 0xFA,
                0x00, 0x0F, 0x00, 0x55, 0x00, 0x97, 0x01, 0x79)).getSerializableExtra("data");
        assertEquals(75, data.getTime());
        assertEquals(0.25f, data.getDistance(), 0f);
        assertEquals(15, data.getCalorie());
        assertEquals(8.5f, data.getSpeed(), 0f);
        assertEquals(151, data.getFrequency());
        assertEquals(1, data.getLockStatus());
        assertEquals("6.5", DeviceService.parse(bytes(0xA5, 0x10, 0x02, 0x00, 0x41, 0x53)).getStringExtra("extra"));
        assertEquals(DeviceConstant.ONE, DeviceService.parse(bytes(0xA5, 0x15, 0x00, 0x15)).getIntExtra("command", -1));

        // Each of these four is dropped. The first differs from the accepted ONE frame above only
        // in its last byte, and the fourth only in its first byte.
        assertNull(DeviceService.parse(bytes(0xA5, 0x15, 0x00, 0x14)));
        assertNull(DeviceService.parse(bytes(0xA5, 0x63, 0x00, 0x63)));
        assertNull(DeviceService.parse(bytes(0xA5, 0x10, 0x01, 0x00, 0x11)));
        assertNull(DeviceService.parse(bytes(0x5A, 0x15, 0x00, 0x15)));
    }

    private void connect() {
        send(command(DeviceConstant.CONNECT).putExtra("extra", Treadmill.ADDRESS));
        assertTrue(AppConstant.IS_CONNECT);
    }

    private static Intent command(int code) {
        return new Intent(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST).putExtra("command", code);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        seconds(0);
    }

    private static void seconds(int seconds) {
        // idleFor moves the looper clock forward and runs everything due in that time; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The last broadcast with that command, or null. */
    private Intent last(int command) {
        // Searches from the end, so the most recent matching broadcast wins.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getIntExtra("command", -1) == command) {
                return heard.get(i);
            }
        }
        return null;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so the int 0xA5 (165) becomes the byte -91.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
