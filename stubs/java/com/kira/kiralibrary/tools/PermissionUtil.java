// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The runtime permissions a Bluetooth LE scan needs: scan and connect from Android 12 on, and
 * location. The answer reaches the activity's onRequestPermissionsResult with request code 3.
 */
public class PermissionUtil {
    private static final int BLUETOOTH_CODE = 3;
    private Activity activity;

    public PermissionUtil(Activity activity) {
        this.activity = activity;
    }

    private String[] getBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public boolean isHasBluetoothPermisson() {
        for (String permission : getBluetoothPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestBluetoothPermisson() {
        ActivityCompat.requestPermissions(activity, getBluetoothPermissions(), BLUETOOTH_CODE);
    }
}
