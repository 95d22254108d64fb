// The stand-in for the Bluetooth LE treadmill (test class path only). Through Robolectric's Bluetooth
// shadows it is one treadmill in range: it shows up in a scan, accepts the GATT connection, offers the
// service DeviceService looks for and answers its frames in the format written at the top of DeviceService.
// Its clock is the main looper's: while a run is on, it ticks once a second.
package treadmill;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.service.DeviceService;

import java.util.Arrays;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Treadmill {
    public static final String NAME = "HNK-R1";
    public static final String ADDRESS = "C4:7A:10:00:00:01";
    private static final float START_SPEED = 1f, MIN_SPEED = 1f, MAX_SPEED = 16f, STEP = 0.5f, BRAKE = 5f;
    private static final int IDLE = 0, COUNTDOWN = 1, RUNNING = 2, PAUSED = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(DeviceService.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic output = new BluetoothGattCharacteristic(DeviceService.NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattService service = new BluetoothGattService(DeviceService.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;

    private int state = IDLE;
    private int count;
    private int bindId;
    private boolean locked;
    private float speed = START_SPEED;
    private float belt;
    private int time;
    private double metres;

    /** Switches the treadmill on, in range of the phone. */
    public Treadmill() {
        output.addDescriptor(new BluetoothGattDescriptor(DeviceService.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(input);
        service.addCharacteristic(output);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(output);
        app = shadow.getGattCallback();
        // listens to what the phone writes, and hands everything on to the phone's own callback
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] frame = shadow.getLatestWrittenBytes();
                app.onCharacteristicWrite(g, characteristic, status);
                handler.post(() -> receive(frame));
            }
        });
        handler.post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** The link drops (the treadmill is switched off or out of range). */
    public void dropConnection() {
        handler.removeCallbacks(tick);
        state = IDLE;
        notifying = false;
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** The runner presses the treadmill's pause button. */
    public void pressPause() {
        if (state == RUNNING) {
            state = PAUSED;
            belt = speed;
            send(DeviceConstant.PAUSE, speed(belt) >> 8, speed(belt));
        }
    }

    /** The runner presses the treadmill's stop button. */
    public void pressStop() {
        if (state != IDLE) {
            state = IDLE;
            handler.removeCallbacks(tick);
            send(DeviceConstant.STOP);
        }
    }

    /** The bind id the app last sent. */
    public int getBindId() {
        return bindId;
    }

    private void receive(byte[] frame) {
        byte check = 0;
        for (int i = 1; i < frame.length; i++) {
            check ^= frame[i];
        }
        if (frame.length < 4 || (frame[0] & 0xFF) != 0xA5 || frame.length != frame[2] + 4 || check != 0) {
            return;
        }
        switch (frame[1]) {
            case DeviceConstant.SEND_ID:
                bindId = (frame[3] & 0xFF) << 24 | (frame[4] & 0xFF) << 16 | (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
                break;
            case DeviceConstant.SEND_SPEED:
                setSpeed(((frame[3] & 0xFF) << 8 | frame[4] & 0xFF) / 10f);
                break;
            case DeviceConstant.ADD_SPEED:
                setSpeed(speed + STEP);
                break;
            case DeviceConstant.SUB_SPEED:
                setSpeed(speed - STEP);
                break;
            case DeviceConstant.CHANGE_LOCK:
                locked = frame[3] == 1;
                break;
            case DeviceConstant.SEND_START:
                if (state == IDLE) {
                    state = COUNTDOWN;
                    count = 3;
                    speed = START_SPEED;
                    time = 0;
                    metres = 0;
                    send(DeviceConstant.THREE);
                    handler.postDelayed(tick, 1000);
                }
                break;
            case DeviceConstant.PAUSE:
                pressPause();
                break;
            case DeviceConstant.RESTART:
                if (state == PAUSED) {
                    state = RUNNING;
                }
                break;
            case DeviceConstant.STOP:
                pressStop();
                break;
        }
    }

    private void setSpeed(float value) {
        if (!locked) {
            speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, Math.round(value * 10) / 10f));
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state == COUNTDOWN) {
                count--;
                send(count == 0 ? DeviceConstant.START : DeviceConstant.THREE + 3 - count);
                if (count == 0) {
                    state = RUNNING;
                }
            } else if (state == RUNNING) {
                time++;
                metres += speed / 3.6;
                int m = (int) metres;
                int cadence = (int) (100 + speed * 6);
                send(DeviceConstant.DATA, time >> 8, time, m >> 8, m, (int) (metres * 0.06) >> 8, (int) (metres * 0.06),
                        speed(speed) >> 8, speed(speed), cadence >> 8, cadence, locked ? 1 : 0);
            } else if (state == PAUSED && belt > 0) {
                // the belt slows down
                belt = Math.max(0, belt - BRAKE);
                send(DeviceConstant.PAUSE, speed(belt) >> 8, speed(belt));
            }
            handler.postDelayed(this, 1000);
        }
    };

    private static int speed(float kmh) {
        return Math.round(kmh * 10);
    }

    private void send(int code, int... payload) {
        if (!notifying) {
            return;
        }
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) code;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        output.setValue(frame);
        app.onCharacteristicChanged(gatt, output, frame);
    }
}
