/*
 * Shows the user's bound treadmill devices, fetched from the server, and lets the user reconnect
 * to one or scan for and bind a new one. Bluetooth commands go out as broadcasts through the two
 * sendCommand variants. Results come back to the registered receiver, which reacts to connect,
 * search and scan-list events. Server replies arrive in success, keyed by request code: the
 * history list fills the adapter, the all-device list feeds allOnlineDevices as the scan filter,
 * and a successful bind sends the bind id back and finishes with RESULT_OK. The title's connected
 * count comes from GATT-connected devices whose name contains "HNK".
 */
package com.miritix.treadmill.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.adapter.DeviceManagerAdapter;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.AddDeviceDialog;
import com.miritix.treadmill.pub.result.AllDeviceResult;
import com.miritix.treadmill.pub.result.BindDeviceResult;
import com.miritix.treadmill.pub.result.HistoryDeviceResult;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.PermissionUtil;
import com.kira.kiralibrary.tools.ViewTools;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备管理
 */

public class DeviceManagerActivity extends MyActivityBase implements OnRefreshLoadmoreListener {

    private ListView listView;
    private SmartRefreshLayout refreshLayout;
    /**
     * Bound devices from the history request. onRefresh replaces this with a new empty list, and
     * the adapter is handed the current list through dataChange.
     */
    private ArrayList<HistoryDeviceResult.DataBean> list = new ArrayList<>();
    private DeviceManagerAdapter adapter;
    private AddDeviceDialog deviceDialog;
    private PermissionUtil permissionUtil;
    private BluetoothManager bluetoothManager;
    /**
     * Device titles from the ALL_DEVICE reply, requested once in initData. Scanned devices are
     * kept only if their name equals one of these titles, so while this is empty every scanned
     * device is dropped.
     */
    private ArrayList<AllDeviceResult.DataBean> allOnlineDevices = new ArrayList<>();
    /**
     * The last filtered scan list. Its positions match the rows shown in deviceDialog, which the
     * dialog's item click relies on.
     */
    private ArrayList<BluetoothDevice> bleList = new ArrayList<>();

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_manager);
    }

    @Override
    public void initModule() {
        setBackBtn();
        setMyTitle(getString(R.string.device_management));
        // Starts at 0 until updateConnectImf runs after the history list loads or a search fails.
        ViewTools.setStringToTextView(this, R.id.title_more_text, getString(R.string.connected_device) + " 0");
        ViewTools.setViewClickListener(this,R.id.sound_layout,this);
        ViewTools.setViewClickListener(this, R.id.add_btn, this);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new DeviceManagerAdapter(this, list);
        listView.setAdapter(adapter);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setEnableRefresh(true);
        // Only pull-to-refresh is used, which is why onLoadmore is empty.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshLoadmoreListener(this);
        deviceDialog = new AddDeviceDialog(this);
    }


    @Override
    public void initData() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The receiver handed here is unregistered in onDestroy.
        addDeviceReceiver(receiver);
        permissionUtil = new PermissionUtil(this);
        // Two server requests are issued together. Only the history one shows the loading dialog;
        // both replies are handled in success.
        getData();
        connect.getAllDevice(this);
    }

    /**
     * The loading dialog opened here is dismissed in the HISTORY_DEVICE branch of success.
     */
    private void getData() {
        setDialogMessage(getString(R.string.requesting));
        showDialog();
        connect.getHistoryDevice(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * String-extra variant: the first value travels as "extra" and the second as "extra2". Callers
     * pass an address or null for SEARCH and CONNECT.
     */
    private void sendCommand(int command,String extra,String address){
        Intent intent = new Intent();
        intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
        intent.putExtra("command", command);
        intent.putExtra("extra", extra);
        intent.putExtra("extra2", address);
        sendBroadcast(intent);
    }

    /**
     * Integer variant, carrying the value as "extraInt"; used to pass the bind id after a
     * successful bind.
     */
    private void sendCommand(int command,int extra){
        Intent intent = new Intent();
        intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
        intent.putExtra("command", command);
        intent.putExtra("extraInt", extra);
        sendBroadcast(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing command yields -1, which matches no case and is ignored.
            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case DeviceConstant.CONNECT_FAIL:
                    dismissDialog();
                    showShortToast(getString(R.string.connect_fail));
                    break;
                case DeviceConstant.DISCOVER_SERVICES:
                    dismissDialog();
                    showShortToast(getString(R.string.connect_success));
                    String name = intent.getStringExtra("extra");
                    // Name and address come from the broadcast. The bind reply comes back through
                    // success as BING_DEVICE.
                    String address = intent.getStringExtra("extra2");
                    //绑定设备
                    connect.bindDevice(name,1,address,-1, DeviceManagerActivity.this);
                    break;
                case DeviceConstant.SEARCH_FAIL:
                    dismissDialog();
                    showShortToast(getString(R.string.search_none));
                    updateConnectImf();
                    break;
                // Reuses the pull-to-refresh path to reload the bound list.
                case DeviceConstant.UNBIND_ID://refresh
                    onRefresh(refreshLayout);
                    break;
                case DeviceConstant.CONNECT_BREAK:
                    dismissDialog();
                    showShortToast(getString(R.string.connect_break));
                    break;
                case DeviceConstant.SEND_LIST:
                    // keep only scanned devices whose name matches a known device title
                    bleList = intent.getParcelableArrayListExtra("list");
                    // After a removal, i is stepped back so the element that shifted into slot i
                    // is not skipped. For example, with [A,B,C] and B unmatched at i=1, i drops to
                    // 0, then the loop moves to 1, which is now C.
                    for (int i = 0;i<bleList.size();i++) {
                        BluetoothDevice device = bleList.get(i);
                        boolean isExist = false;
                        for (AllDeviceResult.DataBean data : allOnlineDevices){
                            // Requires an exact, non-null name match. Devices without a name are
                            // always removed.
                            if (device.getName() != null && device.getName().equals(data.getDevice_title()))
                                isExist = true;
                        }
                        if (!isExist){
                            bleList.remove(device);
                            i--;
                            sPM("remove:"+device.getName());
                        }
                    }
                    // The dialog shows the filtered list, so a click at position i maps to
                    // bleList.get(i).
                    deviceDialog.updateList(bleList);
                    break;
            }
        }
    };

    private void updateConnectImf(){
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        sPM("size:"+devices.size());
        boolean isHasDevice = false;
        for (BluetoothDevice device:devices){
            // Any name containing "HNK" counts. If several match, the last one's address is kept,
            // and the title still shows 1.
            if (device.getName() != null && device.getName().contains("HNK")){
                adapter.setConnectAddress(device.getAddress());
                isHasDevice = true;
            }
        }
        // The title count is only ever 0 or 1.
        if (isHasDevice)
            ViewTools.setStringToTextView(this, R.id.title_more_text, getString(R.string.connected_device) + " 1");
        else {
            ViewTools.setStringToTextView(this, R.id.title_more_text, getString(R.string.connected_device) + " 0");
            // Clears the adapter's connected address so no row stays marked once nothing matches.
            adapter.setConnectAddress(null);
        }

    }

    @Override
    public void setSpecialListener() {
        deviceDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                deviceDialog.dismiss();
                setDialogMessage(getString(R.string.connecting));
                showDialog();
                // The chosen scanned device's address is sent as "extra" with the CONNECT command.
                sendCommand(DeviceConstant.CONNECT,bleList.get(i).getAddress(),null);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                setDialogMessage(getString(R.string.connecting));
                showDialog();
                // A bound row triggers SEARCH with its stored MAC. A SEARCH_FAIL reply shows a
                // toast and refreshes the connected count.
                sendCommand(DeviceConstant.SEARCH,list.get(i).getDevice_mac(),null);

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_btn:
                // With permission, scanning starts and the dialog opens. Otherwise permission is
                // requested, and onRequestPermissionsResult resumes the same steps on a grant.
                if (permissionUtil.isHasBluetoothPermisson()) {
                    sendCommand(DeviceConstant.SEARCH,null,null);
                    deviceDialog.show();
                } else
                    permissionUtil.requestBluetoothPermisson();
                break;
            case R.id.sound_layout:
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode) {
            case MConnect.HISTORY_DEVICE:
                dismissDialog();
                // The refresh spinner stops whatever the parse outcome.
                refreshLayout.finishRefresh();
                try {
                    HistoryDeviceResult bean = MGson.fromJson(result, HistoryDeviceResult.class);
                    if (bean.getCode() == 1) {
                        // Appends to the list; onRefresh empties it first, so a reload does not
                        // duplicate rows.
                        list.addAll(bean.getData());
                        adapter.dataChange(list);
                        // The connected address is recomputed after each reload so the adapter can
                        // mark the matching row.
                        updateConnectImf();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.ALL_DEVICE:
                try {
                    AllDeviceResult bean = MGson.fromJson(result, AllDeviceResult.class);
                    // Any code other than 1 is ignored silently, leaving the scan filter as it
                    // was.
                    if (bean.getCode() == 1)
                        allOnlineDevices.addAll(bean.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.BING_DEVICE:
                dismissDialog();
                try {
                    BindDeviceResult bean = MGson.fromJson(result, BindDeviceResult.class);
                    if (bean.getCode() == 1) {
                        // Sends the bind id to the Bluetooth side, reports RESULT_OK to the caller
                        // and closes the screen.
                        sendCommand(DeviceConstant.SEND_ID,bean.getData().getBind_id());
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }
        // The base class still receives every reply, after this screen's handling.
        super.success(requestCode, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 3 is handled here; a grant repeats the add button's scan-and-show
            // steps.
            case 3:
                // A denied or cancelled request is not asked again: the add button asks once more.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendCommand(DeviceConstant.SEARCH,null,null);
                    deviceDialog.show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Load-more is disabled in initModule, so this is never expected to do anything.
     */
    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {

    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        // A fresh list is created and handed to the adapter so rows disappear while the reload
        // runs.
        list = new ArrayList<>();
        adapter.dataChange(list);
        getData();
    }
}
