/*
 * Shows the summary of a finished run, passed in the bundle as a CompleteEntity. On load it sends
 * a stop command to the device and uploads the result. The title button captures the whole window
 * as a bitmap for the share dialog. finish() is overridden so every call to it, including the one
 * from the post row, also opens the main activity.
 */
package com.miritix.treadmill.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.dialog.ShareDialog;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;

public class CompleteActivity extends MyActivityBase {
    private CompleteEntity entity;
    private ShareDialog dialog;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_complete);
        entity = (CompleteEntity) bundle.getSerializable("entity");
    }

    @Override
    public void initModule() {
        setBackBtn();
        setRightButton(R.mipmap.share);
        // totalSec is split into hours, minutes and seconds: 3725 seconds gives hour 1, min 2, sec
        // 5 and the text 01:02:05.
        int totalSec = entity.getTotalSec();
        int hour = totalSec / 3600;
        int min = (totalSec - hour * 3600) / 60;
        int sec = totalSec - hour * 3600 - min * 60;
        fb.display(findViewById(R.id.head_img), entity.getHead_URL());
        ViewTools.setStringToTextView(this, R.id.time_text, getNewTime(hour) + ":" + getNewTime(min) + ":" + getNewTime(sec));
        ViewTools.setStringToTextView(this, R.id.speed_text, entity.getSpeed() + "km/h");
        ViewTools.setStringToTextView(this, R.id.distance_text, UsualTools.stayPoint(entity.getDistance(), 2) + "km");
        ViewTools.setStringToTextView(this, R.id.cal_text, entity.getKcal() + "kcal");
        ViewTools.setStringToTextView(this, R.id.fre_text, entity.getFrequency() + "spm");
        ViewTools.setViewClickListener(this, R.id.post_layout, this);
        dialog = new ShareDialog(this);
    }

    /**
     * Left-pads one-digit values with a zero; wider values, such as 100 hours, are shown as they
     * are.
     */
    private String getNewTime(int time) {
        String s = time + "";
        if (s.length() == 1)
            s = "0" + s;
        return s;
    }

    @Override
    public void initData() {
        sendCommand(DeviceConstant.STOP);
        // The duration is sent in milliseconds, hence totalSec times 1000. The single version
        // skips the upload entirely.
        if (!AppConstant.IS_SINGLE_VERSION)
            connect.uploadResult(entity.getGameRoomId(), entity.getTotalSec() * 1000, entity.getDistance(), entity.getKcal(), entity.getSpeed(), entity.getFrequency(), entity.getMode(), this);
    }

    private void sendCommand(int command) {
        // The command is broadcast only while a device is flagged as connected; otherwise nothing
        // is sent.
        if (AppConstant.IS_CONNECT) {
            Intent intent = new Intent();
            intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
            intent.putExtra("command", command);
            sendBroadcast(intent);
        }
    }

    @Override
    public void setSpecialListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_btn:
                // The drawing cache must be enabled before getDrawingCache returns the window's
                // current image for sharing.
                getWindow().getDecorView().setDrawingCacheEnabled(true);
                Bitmap bmp = getWindow().getDecorView().getDrawingCache();
                dialog.setShareBitmap(bmp);
                dialog.show();
                break;
            case R.id.post_layout:
                finish();
                break;
        }
        super.onClick(v);
    }

    @Override
    public void finish() {
        super.finish();
        entrance.toMainActivity();
    }
}
