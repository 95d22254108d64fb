/*
 * Runs the home screen, with two layouts chosen by AppConstant.IS_SINGLE_VERSION. Commands to the
 * device side go out as package-scoped broadcasts carrying "command", "extra" and "extra2", and
 * replies come back through receiver. receiver is registered in onResume and unregistered in
 * onPause. In the single version, the Bluetooth button checks permission, broadcasts a scan and
 * shows a device dialog whose item click broadcasts CONNECT. In the other version it opens device
 * management and enables extra tiles. onResume also refreshes server data, loads mode images from
 * SharedPreferences and retries the last device, and success() handles the backup list, profile
 * and match-state replies.
 */
package com.miritix.treadmill.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.SocketConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.AddDeviceDialog;
import com.miritix.treadmill.pub.entity.MusicEntity;
import com.miritix.treadmill.pub.result.BackupMusicList;
import com.miritix.treadmill.pub.result.CheckMatchStateResult;
import com.miritix.treadmill.pub.result.PersonImfResult;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.PermissionUtil;
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends MyActivityBase {
    /**
     * Created only in the single version, and its uses in setSpecialListener, the receiver and
     * onClick are guarded by that same flag.
     */
    private AddDeviceDialog deviceDialog;
    /**
     * Replaced whole by each SEND_LIST broadcast and passed to the dialog with updateList, so a
     * clicked dialog position indexes this same list.
     */
    private ArrayList<BluetoothDevice> bleList = new ArrayList();
    private AppConfig config;
    private PermissionUtil permissionUtil;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        if (AppConstant.IS_SINGLE_VERSION) {
            setContentView(R.layout.activity_main_signle_version);
        } else {
            setContentView(R.layout.activity_main);
        }
    }

    @Override
    public void initModule() {
        ViewTools.setViewClickListener(this, R.id.ble_img, this);
        ViewTools.setViewClickListener(this, R.id.wifi_img, this);
        ViewTools.setViewClickListener(this, R.id.entertainment_layout, this);
        ViewTools.setViewClickListener(this, R.id.train_layout, this);
        // These tiles exist only in the full layout.
        if (!AppConstant.IS_SINGLE_VERSION) {
            ViewTools.setViewClickListener(this, R.id.setting_img, this);
            ViewTools.setViewClickListener(this, R.id.ranking_layout, this);
            ViewTools.setViewClickListener(this, R.id.play_layout, this);
            ViewTools.setViewClickListener(this, R.id.match_layout, this);
            ViewTools.setViewClickListener(this, R.id.backup_layout, this);
            ViewTools.setViewClickListener(this, R.id.local_backup_layout, this);
        } else {
            deviceDialog = new AddDeviceDialog(this);
        }
    }

    @Override
    public void initData() {

        config = new AppConfig(this);
        permissionUtil = new PermissionUtil(this);
    }

    @Override
    protected void onResume() {
        // Backup list and profile are fetched again on every resume, and only outside the single
        // version.
        if (!AppConstant.IS_SINGLE_VERSION) {
            connect.getMusicBackupList(this);
            connect.getPersonImf(this);
        }
        // Each mode keeps its image in its own preferences file, for example file "TRAIN_MODE"
        // with key "train_img". An empty string is passed when nothing is stored.
        setImage("ENTERTAINMENT_MODE", R.id.entertainment_img, "entertainment_img");
        setImage("TRAIN_MODE", R.id.train_img, "train_img");
        setImage("MATCH_MODE", R.id.match_img, "match_img");
        // Registered on every resume and matched by unregisterReceiver in onPause, so the receiver
        // is only live while the screen is in front.
        addDeviceReceiver(receiver);
        // Reconnects when nothing is connected and a last device is stored, sending element 1 of
        // that stored array as the SEARCH extra. The receiver closes the dialog on search failure,
        // connect failure or success.
        if (!AppConstant.IS_CONNECT && config.getLastDeviceImf()[1] != null) {
            setDialogMessage(getString(R.string.connecting));
            showDialog();
            sendCommand(DeviceConstant.SEARCH, config.getLastDeviceImf()[1], null);
        }
        super.onResume();
    }

    private void setImage(String name, int id, String sKey) {
        SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
        fb.display(findViewById(id), sp.getString(sKey, ""));
    }

    /**
     * setPackage limits delivery to this app's own receivers, and either extra may be null, as in
     * a plain scan.
     */
    private void sendCommand(int command, String extra, String extra2) {
        Intent intent = new Intent();
        intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
        intent.setPackage(getPackageName());
        intent.putExtra("command", command);
        intent.putExtra("extra", extra);
        intent.putExtra("extra2", extra2);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }


    @Override
    public void setSpecialListener() {
        // Only the single version has a device dialog to listen to.
        if (AppConstant.IS_SINGLE_VERSION)
            deviceDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    deviceDialog.dismiss();
                    setDialogMessage(getString(R.string.connecting));
                    showDialog();
                    // The address of the tapped device is sent with CONNECT, and the outcome comes
                    // back as DISCOVER_SERVICES or CONNECT_FAIL.
                    sendCommand(DeviceConstant.CONNECT, bleList.get(position).getAddress(), null);
                }
            });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing command gives -1, which matches no case and is ignored.
            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case DeviceConstant.SEND_LIST:
                    if (AppConstant.IS_SINGLE_VERSION) {
                        bleList = intent.getParcelableArrayListExtra("list");
                        deviceDialog.updateList(bleList);
                    }
                    break;
                case DeviceConstant.CONNECT_FAIL:
                    dismissDialog();
                    showShortToast(getString(R.string.connect_fail));
                    break;
                case DeviceConstant.DISCOVER_SERVICES:
                    dismissDialog();
                    showShortToast(getString(R.string.connect_success));
                    if (!AppConstant.IS_SINGLE_VERSION) {
                        // For DISCOVER_SERVICES, "extra" carries the device name and "extra2" its
                        // address, and both are bound to the account on the server.
                        String name = intent.getStringExtra("extra");
                        String address = intent.getStringExtra("extra2");
                        connect.bindDevice(name, 1, address, -1, MainActivity.this);
                    }
                    break;
                case DeviceConstant.SEARCH_FAIL:
                    dismissDialog();
                    showShortToast(getString(R.string.search_none));
                    break;
                case DeviceConstant.CONNECT_BREAK:
                    dismissDialog();
                    showShortToast(getString(R.string.connect_break));
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ble_img:
                if (!AppConstant.IS_SINGLE_VERSION) {
                    entrance.toDeviceManagerActivity();
                } else {
                    // Without permission, only the request is made. If onRequestPermissionsResult
                    // sees it granted, it runs the same scan and shows the dialog.
                    if (permissionUtil.isHasBluetoothPermisson()) {
                        sendCommand(DeviceConstant.SEARCH, null, null);
                        deviceDialog.show();
                    } else {
                        permissionUtil.requestBluetoothPermisson();
                    }
                }
                break;
            case R.id.wifi_img:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;
            case R.id.setting_img:
                entrance.toSettingActivity();
                break;
            case R.id.entertainment_layout:
                // The same settings screen serves both modes: 1 for entertainment and 2 for
                // training.
                entrance.toEntertainmentSettingActivity(1);
                break;
            case R.id.train_layout:
                entrance.toEntertainmentSettingActivity(2);
                break;
            case R.id.ranking_layout:
                entrance.toRankingActivity();
                break;
            case R.id.play_layout:
                entrance.toPersonRecordActivity(AppConstant.USERID);
                break;
            case R.id.match_layout:
                // The dialog is closed when the CHECK_MATCH_STATE reply arrives.
                showDialog();
                connect.checkMatchState(this);
                break;
            case R.id.backup_layout:
                // 1 opens the server backup list and 2 the local one.
                entrance.toBackupListActivity(1);
                break;
            case R.id.local_backup_layout:
                entrance.toBackupListActivity(2);
                break;
        }
        super.onClick(v);
    }

    private List<MusicEntity> data;
    private int totalDownloadNums;
    private int downloadIndex;

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode) {
            case MConnect.BACKUP_MUSIC_LIST:
                try {
                    BackupMusicList parseResult = MGson.fromJson(result, BackupMusicList.class);
                    if (parseResult.getCode() == 1) {
                        BackupMusicList.DataBean data = parseResult.getData();
                        List<MusicEntity> list = data.getFavor_list();
                        // The count shows the favor_list size, and a cover image is shown only
                        // when the list has at least one entry, taken from the first.
                        ViewTools.setStringToTextView(this, R.id.backup_num_text, "" + list.size());
                        if (list.size() != 0) {
                            fb.display(findViewById(R.id.backup_img), list.get(0).getSong_cover());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.PERSON_IMF:
                try {
                    PersonImfResult parseResult = MGson.fromJson(result, PersonImfResult.class);
                    if (parseResult.getCode() == 1) {
                        PersonImfResult.DataBean data = parseResult.getData();
                        fb.display(findViewById(R.id.head_img), data.getHead_img());
                        ViewTools.setStringToTextView(this, R.id.nickname_text, data.getNickname());
                        // Kept in the static AppConstant field so code outside this activity can
                        // read it.
                        AppConstant.HEAD_URL = data.getHead_img();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.CHECK_MATCH_STATE:
                dismissDialog();
                try {
                    CheckMatchStateResult parseResult = MGson.fromJson(result, CheckMatchStateResult.class);
                    // Any code other than -1, 0, 1 or 2 opens nothing, and the dialog is already
                    // closed.
                    CheckMatchStateResult.DataBean data = parseResult.getData();
                    if (parseResult.getCode() == 0 || parseResult.getCode() == -1) {   //有无比赛或未在比赛时间内
                        entrance.toMatchSettingActivity();
                    } else if (parseResult.getCode() == 1) { //进行中的比赛不能改变但是可以重新进入
                        // game_mode "kilo" maps to 1 and any other value, null included, maps to
                        // 2, because "kilo".equals is safe on null.
                        entrance.toMatchReadyActivity(data.getRoom_id(), "kilo".equals(data.getGame_mode()) ? 1 : 2,
                                data.getTarget());
                    } else if (parseResult.getCode() == 2) { //直接进入
                        // The socket is told to initialise before the match screen opens.
                        sendBroadcast(new Intent(SocketConstant.ACTIVITY_BOARDCAST)
                                .putExtra("command", SocketConstant.INIT_SOCKET));
                        entrance.toMatchActivity(data.getRoom_id(), data.getMaster_user_id(),
                                "kilo".equals(data.getGame_mode()) ? 1 : 2, data.getTarget());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }
        super.success(requestCode, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 3:
                // A denied or cancelled request is not asked again: the Bluetooth button asks once more.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendCommand(DeviceConstant.SEARCH, null, null);
                    deviceDialog.show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
