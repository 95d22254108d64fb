/*
 * Shows a paused workout's time, speed, distance, calories and step rate from a CompleteEntity
 * passed in the bundle, and talks to the device side through broadcasts. A long press on stop
 * either asks the device to stop or, with no device connected, goes straight to the completion
 * screen. PAUSE broadcasts record the device's current speed, and the resume button sends RESTART
 * only once that speed is zero. Back does nothing, so the screen is left only through these paths.
 */
package com.miritix.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;

public class PauseActivity extends MyActivityBase {

    private CompleteEntity entity;
    private float pauseSpeed;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pause);
        entity = (CompleteEntity) bundle.getSerializable("entity");
    }

    @Override
    public void initModule() {
        ViewTools.setViewClickListener(this, R.id.post_btn, this);
        // Stopping needs a long press; returning false leaves the event unconsumed.
        findViewById(R.id.stop_btn).setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (AppConstant.IS_CONNECT) {
                            sendCommand(DeviceConstant.STOP);
                        } else {
                            toCompleteActivity();
                        }
                        return false;
                    }
                });
        // Splits the total seconds, e.g. 3725 gives hour 1, min 2 and sec 5, shown as "01:02:05".
        int totalTime = entity.getTotalSec();
        int hour = totalTime / 3600;
        int min = (totalTime - hour * 3600) / 60;
        int sec = totalTime - hour * 3600 - min * 60;
        fb.display(findViewById(R.id.head_img), entity.getHead_URL());
        ViewTools.setStringToTextView(this, R.id.time_text, getNewTime(hour)
                + ":" + getNewTime(min) + ":" + getNewTime(sec));
        ViewTools.setStringToTextView(this, R.id.speed_text,
                entity.getSpeed() + "km/h");
        ViewTools.setStringToTextView(this, R.id.distance_text,
                UsualTools.stayPoint(entity.getDistance(), 2) + "km");
        ViewTools.setStringToTextView(this, R.id.cal_text, entity.getKcal()
                + "kcal");
        ViewTools.setStringToTextView(this, R.id.fre_text,
                entity.getFrequency() + "spm");
    }

    /**
     * Reports RESULT_OK to the caller, then opens the completion screen with the same entity;
     * finish only schedules the close, so the start still happens.
     */
    private void toCompleteActivity() {
        setResult(RESULT_OK);
        finish();
        entrance.toCompleteActivity(entity);
    }

    /**
     * Pads single digits only; longer values come back unchanged, e.g. 5 gives "05" and 120 gives
     * "120".
     */
    private String getNewTime(int time) {
        String newTime = "" + time;
        if (newTime.length() == 1) {
            newTime = "0" + newTime;
        }
        return newTime;
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onResume() {
        addReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    private void addReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
        registerReceiver(receiver, filter);
    }

    @Override
    public void setSpecialListener() {

    }

    /**
     * Left empty so the system back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case DeviceConstant.PAUSE:
                    // The PAUSE extra must be numeric text; null or malformed text makes
                    // parseFloat throw.
                    pauseSpeed = Float.parseFloat(intent
                            .getStringExtra("extra"));
                    break;
                case DeviceConstant.DATA:
                    // A DATA broadcast acts like a tap on the resume button, then closes this
                    // screen.
                    onClick(findViewById(R.id.post_btn));
                    finish();
                    break;
                case DeviceConstant.STOP:
                    toCompleteActivity();
                    break;

            }
        }
    };

    /**
     * Drops the command when no device is connected.
     */
    private void sendCommand(int command) {
        if (AppConstant.IS_CONNECT) {
            Intent intent = new Intent();
            intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
            intent.putExtra("command", command);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_btn:
                if (AppConstant.IS_CONNECT) {
                    // A restart is requested only once the reported speed has reached 0; until
                    // then the tip toast is shown. Without a device, resuming simply closes the
                    // pause screen.
                    if (pauseSpeed == 0) {
                        sendCommand(DeviceConstant.RESTART);
                    } else {
                        showShortToast(getString(R.string.tip10));
                    }
                } else {
                    finish();
                }
                break;
        }
        super.onClick(v);
    }

}
