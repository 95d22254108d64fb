/*
 * Runs the Bluetooth LE session with the treadmill: a broadcast receiver turns screen commands
 * into scans, connections or written frames, and the scan and GATT callbacks turn results and
 * notified frames back into broadcasts. A search either lists devices whose name contains "HNK"
 * or, given an address, connects as soon as that device is seen, and a timer ends each scan after
 * SCAN_PERIOD. Connecting goes connectGatt, service discovery, then enabling notifications through
 * the CCCD, and only a successful descriptor write sets writeCharacteristic and
 * AppConstant.IS_CONNECT, which together gate every command write. encode and frame build outgoing
 * frames; parse and number check and decode incoming ones.
 */
package com.miritix.treadmill.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.entity.DataEntity;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's Bluetooth LE link to the treadmill. Screens broadcast DeviceConstant.DEVICE_ACTIVITY_BOARDCAST
 * (int extra "command" = a DeviceConstant code, plus "extra", "extraInt", "extraFloat"); this service
 * answers on DeviceConstant.DEVICE_SERVICE_BOARDCAST ("command", "extra", "extra2", "list", "data").
 *
 * The treadmill offers service SERVICE_UUID with two characteristics: WRITE_UUID (the app writes command
 * frames) and NOTIFY_UUID (the treadmill notifies its frames; enabled through the CCCD 0x2902).
 * Both directions use one frame layout:
 *   byte 0      0xA5
 *   byte 1      code (the DeviceConstant value of the command or event)
 *   byte 2      n, the payload length
 *   bytes 3..   payload, numbers unsigned big-endian
 *   last byte   checksum: XOR of bytes 1 .. 2+n
 * App to treadmill:
 *   SEND_ID 10      4 bytes: bind id          SEND_SPEED 12  2 bytes: speed in 0.1 km/h
 *   CHANGE_LOCK 25  1 byte: 1 locked, 0 free
 *   SEND_START 13, PAUSE 16, RESTART 17, STOP 18, SUB_SPEED 23, ADD_SPEED 24: no payload
 * Treadmill to app:
 *   THREE 19, TWO 20, ONE 21 (countdown after SEND_START), START 14, STOP 18: no payload
 *   DATA 15 (each second while running), 11 bytes: time s (2), distance m (2), calorie kcal (2),
 *           speed 0.1 km/h (2), cadence steps/min (2), lock state (1)
 *   PAUSE 16, 2 bytes: belt speed in 0.1 km/h (sent on pausing and while the belt slows down)
 */
public class DeviceService extends Service {
    /**
     * The service and both characteristics must all be present, or onServicesDiscovered rejects
     * the device.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e2a0001-7d3c-4c1e-9a5b-2f6d1c0e7a10");
    public static final UUID WRITE_UUID = UUID.fromString("6e2a0002-7d3c-4c1e-9a5b-2f6d1c0e7a10");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e2a0003-7d3c-4c1e-9a5b-2f6d1c0e7a10");
    /**
     * Client characteristic configuration descriptor of NOTIFY_UUID; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the treadmill send its frames.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * First byte of every frame in both directions; parse drops a frame that starts with anything
     * else.
     */
    private static final int HEAD = 0xA5;
    // how long a scan runs
    private static final long SCAN_PERIOD = 10000;

    /**
     * Null on a device without Bluetooth, in which case search answers SEARCH_FAIL.
     */
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * True only between a started scan and stopScan, so scanner.stopScan runs only on a started
     * scan and only once.
     */
    private boolean scanning;
    // the address to reconnect to; null lists the treadmills found
    private String targetAddress;
    /**
     * Devices found in list mode, without duplicates; cleared at every search.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * The current connection; connect closes the previous one before replacing it.
     */
    private BluetoothGatt gatt;
    /**
     * Set only after notifications are enabled; while it is null no command is written.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Created with the service on the main thread, so scanEnd runs there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Screen commands are received for as long as the service lives; onDestroy unregisters
        // this.
        registerReceiver(receiver, new IntentFilter(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Commands stop first, then any scan and connection end, so nothing is written on a
        // closing link.
        unregisterReceiver(receiver);
        stopScan();
        if (gatt != null) {
            gatt.close();
        }
        // Cleared so the flag does not say connected once the link is gone.
        AppConstant.IS_CONNECT = false;
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SEARCH and CONNECT are handled here; every other code goes through encode, which
            // gives null for codes that are not treadmill commands.
            switch (intent.getIntExtra("command", -1)) {
                case DeviceConstant.SEARCH:
                    search(intent.getStringExtra("extra"));
                    break;
                case DeviceConstant.CONNECT:
                    connect(intent.getStringExtra("extra"));
                    break;
                default:
                    byte[] frame = encode(intent);
                    // A frame is written only when the link is fully set up; commands sent while
                    // disconnected are dropped, not queued.
                    if (frame != null && writeCharacteristic != null && AppConstant.IS_CONNECT) {
                        writeCharacteristic.setValue(frame);
                        gatt.writeCharacteristic(writeCharacteristic);
                    }
            }
        }
    };

    private void search(String address) {
        // A new search ends any running one and forgets the previous target and list.
        stopScan();
        targetAddress = address;
        devices.clear();
        // getBluetoothLeScanner gives null while Bluetooth is off, which is reported as
        // SEARCH_FAIL.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            send(DeviceConstant.SEARCH_FAIL, null, null);
            return;
        }
        scanning = true;
        // The timer is armed before the scan starts; stopScan removes it, so it fires only if the
        // scan is still running after SCAN_PERIOD.
        handler.postDelayed(scanEnd, SCAN_PERIOD);
        scanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (scanning) {
            scanning = false;
            handler.removeCallbacks(scanEnd);
            scanner.stopScan(scanCallback);
        }
    }

    private Runnable scanEnd = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // With a target set, a sighting would already have called connect, which stops the
            // scan and removes this timer, so reaching here means the target was not seen; in list
            // mode failure is reported only when nothing was found.
            if (targetAddress != null || devices.isEmpty()) {
                send(DeviceConstant.SEARCH_FAIL, null, null);
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Reconnect mode: a result whose address matches in any letter case connects, and
            // connect stops the scan so this happens once.
            if (targetAddress != null) {
                if (targetAddress.equalsIgnoreCase(device.getAddress())) {
                    connect(device.getAddress());
                }
            } else if (device.getName() != null && device.getName().contains("HNK") && !devices.contains(device)) {
                // only treadmills are listed, each time the whole list
                devices.add(device);
                Intent intent = new Intent(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
                intent.putExtra("command", DeviceConstant.SEND_LIST);
                // Each new device sends a fresh copy of the whole list, so screens replace what
                // they show rather than append.
                intent.putParcelableArrayListExtra("list", new ArrayList<>(devices));
                send(intent);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan error ends the scan and reports the same SEARCH_FAIL as a timeout.
            stopScan();
            send(DeviceConstant.SEARCH_FAIL, null, null);
        }
    };

    private void connect(String address) {
        // Any scan ends and the old connection closes, and the connected state is cleared until
        // the new link's notifications are on.
        stopScan();
        if (gatt != null) {
            gatt.close();
        }
        AppConstant.IS_CONNECT = false;
        writeCharacteristic = null;
        // autoConnect false makes one direct attempt; its outcome arrives in gattCallback.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        if (gatt == null) {
            send(DeviceConstant.CONNECT_FAIL, null, null);
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Services are not usable until onServicesDiscovered, so discovery is the next step
            // after connecting.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                writeCharacteristic = null;
                // IS_CONNECT is read before it is cleared: a link that had finished setup reports
                // CONNECT_BREAK, one that dropped during setup reports CONNECT_FAIL.
                send(AppConstant.IS_CONNECT ? DeviceConstant.CONNECT_BREAK : DeviceConstant.CONNECT_FAIL, null, null);
                AppConstant.IS_CONNECT = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each lookup is null-guarded, so a device without the service, the notify
            // characteristic or its CCCD falls into the failure branch below.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattDescriptor descriptor = notify == null ? null : notify.getDescriptor(CCCD_UUID);
            if (descriptor == null || service.getCharacteristic(WRITE_UUID) == null
                    || !gatt.setCharacteristicNotification(notify, true)) {
                // not a treadmill this app knows
                gatt.close();
                send(DeviceConstant.CONNECT_FAIL, null, null);
                return;
            }
            // setCharacteristicNotification only enables delivery on this side; the CCCD write
            // tells the treadmill to send, and its result arrives in onDescriptorWrite.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                send(DeviceConstant.CONNECT_FAIL, null, null);
                return;
            }
            // notifications on: the treadmill is ready
            writeCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
            // From here commands are written; the receiver checks both this flag and
            // writeCharacteristic.
            AppConstant.IS_CONNECT = true;
            BluetoothDevice device = gatt.getDevice();
            // Stores this device's name and address through AppConfig, then tells the screens with
            // the name in extra and the address in extra2.
            new AppConfig(getApplicationContext()).saveLastDeviceImf(device.getName(), device.getAddress());
            send(DeviceConstant.DISCOVER_SERVICES, device.getName(), device.getAddress());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Broken, wrong-length or unknown frames give null and are dropped without a
            // broadcast.
            Intent intent = parse(characteristic.getValue());
            if (intent != null) {
                send(intent);
            }
        }
    };

    /**
     * The frame for a screen's command, or null when the command is not sent to the treadmill.
     */
    static byte[] encode(Intent command) {
        // Payload numbers go big-endian: the shifts pick the higher bytes and frame keeps only the
        // low 8 bits of each int.
        int code = command.getIntExtra("command", -1);
        switch (code) {
            case DeviceConstant.SEND_ID:
                int id = command.getIntExtra("extraInt", 0);
                // For id 0x01020304 the payload is 01 02 03 04.
                return frame(code, id >>> 24, id >>> 16, id >>> 8, id);
            case DeviceConstant.SEND_SPEED:
                // Tenths of km/h, rounded: 5.5 km/h gives 55, payload 00 37, and the whole frame
                // A5 0C 02 00 37 39.
                int speed = Math.round(command.getFloatExtra("extraFloat", 0) * 10);
                return frame(code, speed >> 8, speed);
            case DeviceConstant.CHANGE_LOCK:
                // frame keeps one byte of this int; 1 locks, 0 frees.
                return frame(code, command.getIntExtra("extraInt", 0));
            case DeviceConstant.SEND_START:
            case DeviceConstant.PAUSE:
            case DeviceConstant.RESTART:
            case DeviceConstant.STOP:
            case DeviceConstant.SUB_SPEED:
            case DeviceConstant.ADD_SPEED:
                return frame(code);
        }
        return null;
    }

    private static byte[] frame(int code, int... payload) {
        // Three header bytes and one checksum byte around the payload.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) HEAD;
        frame[1] = (byte) code;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        // The last byte starts at zero and collects the XOR of code, length and payload; for 5.5
        // km/h: 0C ^ 02 ^ 00 ^ 37 = 39.
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * The broadcast for a treadmill frame, or null when the frame is broken or unknown.
     */
    static Intent parse(byte[] frame) {
        // The declared length n must match the received size n + 4 before any payload byte is
        // read.
        if (frame == null || frame.length < 4 || (frame[0] & 0xFF) != HEAD || frame.length != (frame[2] & 0xFF) + 4) {
            return null;
        }
        byte check = 0;
        // The XOR runs from the code through the checksum, so the checksum cancels the rest and a
        // whole frame gives 0, as for 0C 02 00 37 39.
        for (int i = 1; i < frame.length; i++) {
            check ^= frame[i];
        }
        if (check != 0) {
            return null;
        }
        int code = frame[1] & 0xFF;
        Intent intent = new Intent(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
        intent.putExtra("command", code);
        switch (code) {
            case DeviceConstant.DATA:
                // DATA must carry exactly 11 payload bytes, 15 with header and checksum.
                if (frame.length != 15) {
                    return null;
                }
                DataEntity data = new DataEntity();
                data.setTime(number(frame, 3));
                // Metres to kilometres and tenths to km/h: 1500 gives 1.5, 55 gives 5.5.
                data.setDistance(number(frame, 5) / 1000f);
                data.setCalorie(number(frame, 7));
                data.setSpeed(number(frame, 9) / 10f);
                data.setFrequency(number(frame, 11));
                data.setLockStatus(frame[13] & 0xFF);
                intent.putExtra("data", data);
                break;
            case DeviceConstant.PAUSE:
                if (frame.length != 6) {
                    return null;
                }
                // Belt speed as text in km/h: payload 00 1E gives 30 and "3.0".
                intent.putExtra("extra", String.valueOf(number(frame, 3) / 10f));
                break;
            case DeviceConstant.THREE:
            case DeviceConstant.TWO:
            case DeviceConstant.ONE:
            case DeviceConstant.START:
            case DeviceConstant.STOP:
                break;
            default:
                // A code not listed here gives no broadcast.
                return null;
        }
        return intent;
    }

    private static int number(byte[] frame, int at) {
        // Two bytes unsigned big-endian: 01 2C gives 256 + 44 = 300.
        return (frame[at] & 0xFF) << 8 | (frame[at + 1] & 0xFF);
    }

    /**
     * Null extras are still put, so receivers reading them get null.
     */
    private void send(int command, String extra, String extra2) {
        Intent intent = new Intent(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
        intent.putExtra("command", command);
        intent.putExtra("extra", extra);
        intent.putExtra("extra2", extra2);
        send(intent);
    }

    private void send(Intent intent) {
        // Limits the broadcast to this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
