/*
 * Drives Bluetooth device discovery and connection from an Activity by exchanging broadcasts
 * within the app. scan checks permission, sends a SEARCH command and shows the device dialog. A
 * SEND_LIST reply fills the dialog, and a tap sends CONNECT with the chosen address. Later status
 * broadcasts are forwarded to the BleCallback. The receiver is registered in onResume and
 * unregistered in onPause, so the host must call both as a pair, and replies arrive only while the
 * receiver is registered.
 */
package com.miritix.treadmill.pub.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.dialog.AddDeviceDialog;
import com.kira.kiralibrary.tools.PermissionUtil;

import java.util.ArrayList;

public class BleUtil {
    private Activity activity;
    private PermissionUtil permissionUtil;
    /**
     * Holds the same list last given to the dialog, so a tapped position indexes the matching
     * device.
     */
    private ArrayList<BluetoothDevice> bleList = new ArrayList<>();
    private AddDeviceDialog deviceDialog;

    private BleCallback bleCallback;

    public BleUtil(Activity activity) {
        this.activity = activity;
        permissionUtil = new PermissionUtil(activity);

        deviceDialog = new AddDeviceDialog(activity);
        deviceDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The dialog closes and the callback hears of the tap before the connect command
                // goes out.
                deviceDialog.dismiss();
                if (bleCallback != null) {
                    bleCallback.onClickItem();
                }
                // 3: connect to the selected device
                sendCommand(DeviceConstant.CONNECT, bleList.get(i).getAddress(), null);
            }
        });
    }

    public void onResume() {
        addReceiver();
    }

    public void onPause() {
        activity.unregisterReceiver(receiver);
    }

    /**
     * setPackage limits delivery to receivers in this app. Extras may be null, as scan passes for
     * both.
     */
    private void sendCommand(int command, String extra, String extra2) {
        Intent intent = new Intent();
        intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
        intent.setPackage(activity.getPackageName());
        intent.putExtra("command", command);
        intent.putExtra("extra", extra);
        intent.putExtra("extra2", extra2);
        activity.sendBroadcast(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a command reads as -1, matches no case and is ignored.
            int command = intent.getIntExtra("command", -1);

            switch (command) {
                case DeviceConstant.DISCOVER_SERVICES: // connect success
                    String name = intent.getStringExtra("extra");
                    String address = intent.getStringExtra("extra2");
                    if (bleCallback != null) {
                        bleCallback.onConnectSuccess(name, address);
                    }
                    break;
                case DeviceConstant.CONNECT_FAIL: // connect fail
                    if (bleCallback != null) {
                        bleCallback.onConnectFail();
                    }
                    break;
                case DeviceConstant.CONNECT_BREAK: // connection broken
                    if (bleCallback != null) {
                        bleCallback.onConnectBreak();
                    }
                    break;
                case DeviceConstant.SEARCH_FAIL: // search fail
                    if (bleCallback != null) {
                        bleCallback.onSearchFail();
                    }
                    break;
                case DeviceConstant.SEND_LIST: // search result list
                    // Only in the single version is the list taken and shown. Otherwise SEND_LIST
                    // is ignored and bleList keeps its old contents.
                    if (AppConstant.IS_SINGLE_VERSION) {
                        bleList = intent.getParcelableArrayListExtra("list");
                        deviceDialog.updateList(bleList);
                    }
                    break;
            }

        }
    };

    private void addReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
        // From API 33 a receiver must declare whether it is exported. RECEIVER_NOT_EXPORTED
        // accepts only broadcasts from this app, which is where sendCommand's commands also go.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    public void scan() {
        // Without permission this only asks for it; the scan then starts from
        // onRequestPermissionsResult once permission is granted.
        if (permissionUtil.isHasBluetoothPermisson()) {
            // 1: start scanning
            sendCommand(DeviceConstant.SEARCH, null, null);
            deviceDialog.show();
        } else {
            permissionUtil.requestBluetoothPermisson();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 3 is the bluetooth request. If permission is denied or the request is
            // cancelled, it is not asked for again until the next scan().
            case 3: // bluetooth permission request
                // Only the first result is checked; an empty array starts nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendCommand(DeviceConstant.SEARCH, null, null);
                    deviceDialog.show();
                }
                break;
        }
    }

    /**
     * Status callbacks run wherever the receiver's broadcasts are delivered, normally the main
     * thread, while onClickItem runs from the dialog's item click.
     */
    public interface BleCallback {
        void onConnectSuccess(String name, String address);

        void onConnectFail();

        void onConnectBreak();

        void onSearchFail();

        void onClickItem();
    }

    public void setBleCallback(BleCallback bleCallback) {
        this.bleCallback = bleCallback;
    }

}
