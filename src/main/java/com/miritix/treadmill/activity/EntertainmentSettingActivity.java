/*
 * Configures either a music-playing session or a training session for the treadmill, depending on
 * the launch bundle's businessType (1 or 2). initModule shapes the screen for the chosen mode and
 * builds the heart-rate picker dialogs for training. initData creates the Bluetooth prompt and
 * BleUtil; outside the single version it also requests the backup music list for mode 1, and the
 * reply is handled in success. Clicks in onClick write the shared fields songNum, trainType,
 * musicType, isOn and the bpm values. Starting a session opens the play screen when
 * AppConstant.IS_CONNECT is true; otherwise it shows bleDialog, whose confirm button launches with
 * the same fields.
 */
package com.miritix.treadmill.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.SetBpmDialog;
import com.miritix.treadmill.pub.entity.MusicEntity;
import com.miritix.treadmill.pub.result.BackupMusicList;
import com.miritix.treadmill.pub.util.BleUtil;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
* 娱乐设置 / 训练设置
* */
public class EntertainmentSettingActivity extends MyActivityBase {
    private SeekBar seekBar;
    private int progress;
    /**
     * Created only in initModule's training branch, so they stay null in entertainment mode;
     * setSpecialListener attaches their listeners and onClick shows them only on mode-2 paths.
     */
    private SetBpmDialog lowBpmDialog, highBpmDialog, highBpmDialog2;
    /**
     * Defaults used when the user never opens the pickers: bounds 140 and 160, and interval type
     * 3, which is the third interval option.
     */
    private int lowestBpm = 140, highestBpm = 160, bpmType = 3;
    /**
     * Built once in initData and reused for every start attempt made while no device is connected.
     */
    private AlertDialog bleDialog;
    private BleUtil bleUtil;
    private ProgressBar progressBar;
    /**
     * Read from the launch bundle; any other value, such as the 0 that getInt returns for a
     * missing key, skips both mode branches in initModule.
     */
    private int businessType;//业务类型（1 娱乐，2 训练）
    /**
     * Set to 5, 10, 15, 20 or 25 by the five progress rows; it is also written in training mode,
     * but only the entertainment launch passes it on.
     */
    private int songNum = 5;//用来记录歌曲数目，默认5首
    /**
     * Holds 1 to 4, matching the four visible training rows pro_layout1 to pro_layout4.
     */
    private int trainType = 1;//训练时长，默认0.5h
    /**
     * 0 for the start button, 1 for backup music, 2 for local music; it is written just before
     * each launch attempt so bleDialog's confirm button sends the same choice.
     */
    private int musicType;//音乐类型
    /**
     * Toggled by switch_img and passed to the entertainment play screen.
     */
    private boolean isOn = true;//开关状态

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_entertainment_setting);
        // initModule, initData, the dialog buttons and the click handlers all branch on this
        // value.
        businessType = bundle.getInt("businessType");
    }

    @Override
    public void initModule() {

        //状态栏
        setBackBtn();

        //进度条
        progressBar = findViewById(R.id.progressbar);

        //这里区分娱乐设置/训练设置
        if (businessType == 1) {//娱乐设置

            //标题
            setMyTitle(getString(R.string.entertainment_settting));

            //开关
            ViewTools.setVisible(this, R.id.switch_layout);
            ViewTools.setViewClickListener(this, R.id.switch_img, this);

        } else if (businessType == 2) {//训练设置

            //标题
            setMyTitle(getString(R.string.train_settting));

            //舒适区间
            ViewTools.setStringToTextView(this, R.id.tip_text, getString(R.string.tip7));

            //我的训练
            if (Locale.getDefault().getLanguage().equals("en")) {
                ViewTools.setStringToTextView(this, R.id.min_text1, "30 " + getString(R.string.minute) + " " + getString(R.string.walk));
                ViewTools.setStringToTextView(this, R.id.more_text1, "278kcal ");
                ViewTools.setStringToTextView(this, R.id.min_text2, "30 " + getString(R.string.minute) + " " + getString(R.string.run));
                ViewTools.setStringToTextView(this, R.id.more_text2, "450kcal ");
                ViewTools.setStringToTextView(this, R.id.min_text3, "25 " + getString(R.string.minute) + " " + getString(R.string.quick_run));
                ViewTools.setStringToTextView(this, R.id.more_text3, "327kcal ");
                ViewTools.setStringToTextView(this, R.id.min_text4, getString(R.string.free));
                ViewTools.setStringToTextView(this, R.id.more_text4, getString(R.string.about) + " 352kcal ");
            } else if (Locale.getDefault().getLanguage().equals("fr")) {
                ViewTools.setStringToTextView(this, R.id.min_text1, "30 " + getString(R.string.minute) + " " + getString(R.string.walk));
                ViewTools.setStringToTextView(this, R.id.more_text1, "env.278 Kcal ");
                ViewTools.setStringToTextView(this, R.id.min_text2, "30 " + getString(R.string.minute) + " " + getString(R.string.run));
                ViewTools.setStringToTextView(this, R.id.more_text2, "env.450 Kcal ");
                ViewTools.setStringToTextView(this, R.id.min_text3, "25 " + getString(R.string.minute) + " " + getString(R.string.quick_run));
                ViewTools.setStringToTextView(this, R.id.more_text3, "env.327 Kcal ");
                ViewTools.setStringToTextView(this, R.id.min_text4, getString(R.string.free));
                ViewTools.setStringToTextView(this, R.id.more_text4, getString(R.string.about) + " env.352 Kcal ");
            } else {
                ViewTools.setStringToTextView(this, R.id.min_text1, getString(R.string.walk) + "30" + getString(R.string.minute));
                ViewTools.setStringToTextView(this, R.id.more_text1, getString(R.string.consume) + "278kcal");
                ViewTools.setStringToTextView(this, R.id.min_text2, getString(R.string.run) + "30" + getString(R.string.minute));
                ViewTools.setStringToTextView(this, R.id.more_text2, getString(R.string.consume) + "450kcal");
                ViewTools.setStringToTextView(this, R.id.min_text3, getString(R.string.quick_run) + "25" + getString(R.string.minute));
                ViewTools.setStringToTextView(this, R.id.more_text3, getString(R.string.consume) + "327kcal");
                ViewTools.setStringToTextView(this, R.id.min_text4, getString(R.string.free));
                ViewTools.setStringToTextView(this, R.id.more_text4, getString(R.string.estimate) + getString(R.string.consume) + "352kcal");
            }

            //训练状态栏隐藏
            ViewTools.setGone(this, R.id.view4);
            // Training keeps four length rows, so its progress steps are 25 each instead of the
            // five 20-point steps used for music.
            ViewTools.setGone(this, R.id.pro_layout5);

            //备份和本地歌曲两个选项隐藏
            ViewTools.setGone(this, R.id.backup_layout);
            // With these rows hidden, post_btn is the only way to start a training session.
            ViewTools.setGone(this, R.id.local_layout);

            //初始化bpm
            lowBpmDialog = new SetBpmDialog(this);
            lowBpmDialog.setTitle(getString(R.string.select_lowest_bpm));
            ArrayList<String> lowList = new ArrayList<>();
            lowList.add("55");
            lowList.add("70");
            lowList.add("80");
            lowList.add("90");
            lowList.add("100");
            lowList.add("105");
            lowList.add("110");
            lowList.add("115");
            lowList.add("120");
            lowList.add("125");
            lowList.add("130");
            lowBpmDialog.initAdapter(lowList);

            highBpmDialog = new SetBpmDialog(this);
            highBpmDialog.setTitle(getString(R.string.select_highest_bpm));
            // The high list starts at 130, where the low list ends, so both bounds can equal 130;
            // the start check only rejects a highest value below the lowest.
            ArrayList<String> highList = new ArrayList<>();
            highList.add("130");
            highList.add("135");
            highList.add("140");
            highList.add("145");
            highList.add("150");
            highList.add("155");
            highList.add("160");
            highList.add("165");
            highList.add("170");
            highList.add("175");
            highList.add("180");
            highList.add("185");
            highList.add("190");
            highList.add("210");
            highBpmDialog.initAdapter(highList);

            //bpm2
            highBpmDialog2 = new SetBpmDialog(this);
            highBpmDialog2.setTitle(getString(R.string.select_highest_bpm));
            ArrayList<String> highList2 = new ArrayList<>();
            highList2.add("90" + getString(R.string.sec) + getString(R.string.low_speed) + " 30" + getString(R.string.sec) + getString(R.string.high_speed));
            highList2.add("60" + getString(R.string.sec) + getString(R.string.low_speed) + " 30" + getString(R.string.sec) + getString(R.string.high_speed));
            highList2.add("30" + getString(R.string.sec) + getString(R.string.low_speed) + " 30" + getString(R.string.sec) + getString(R.string.high_speed));
            highList2.add(getString(R.string.limit_mode));
            highBpmDialog2.initAdapter(highList2);

            ViewTools.setViewClickListener(this, R.id.lowest_bpm_layout, this);//最低心率
            ViewTools.setViewClickListener(this, R.id.highest_bpm_layout, this);//最高心率
            ViewTools.setViewClickListener(this, R.id.highest_bpm_layout2, this);//最高心率
        }

        //进度条的设置
        ViewTools.setViewClickListener(this, R.id.pro_layout1, this);
        ViewTools.setViewClickListener(this, R.id.pro_layout2, this);
        ViewTools.setViewClickListener(this, R.id.pro_layout3, this);
        ViewTools.setViewClickListener(this, R.id.pro_layout4, this);
        ViewTools.setViewClickListener(this, R.id.pro_layout5, this);

        //备份音乐和本地音乐
        ViewTools.setViewClickListener(this, R.id.backup_layout, this);
        // Registered in both modes even though training hides these rows.
        ViewTools.setViewClickListener(this, R.id.local_layout, this);

        //开始播放按钮
        Button postBtn = (Button) ViewTools.setViewClickListener(this, R.id.post_btn, this);
        if (businessType == 2) {
            // The cast requires post_btn's parent to be a RelativeLayout; training moves the
            // button down by the x125 dimension.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postBtn.getLayoutParams();
            params.topMargin = (int) getResources().getDimension(R.dimen.x125);
            postBtn.setLayoutParams(params);
        }
    }

    @Override
    public void initData() {

        // The dialog's listeners read bleUtil, businessType and the choice fields only when a
        // button is pressed, so creating the dialog before bleUtil is assigned works.
        bleDialog = createBooleanDialog();

        //初始化bleUtil
        bleUtil = new BleUtil(this);

        // The single version hides backup music and makes no server request; the same flag makes
        // bleDialog scan directly rather than open the device manager.
        if (AppConstant.IS_SINGLE_VERSION) {
            //备份音乐不显示
            ViewTools.setGone(this, R.id.backup_layout);
        } else {
            //娱乐设置，请求服务
            if (businessType == 1) {
                // The reply comes back through success with MConnect.BACKUP_MUSIC_LIST.
                connect.getMusicBackupList(this);
            }
        }
    }

    /**
     * Builds the not-connected prompt with three buttons: neutral connects (a direct BleUtil scan
     * or the device manager screen), positive launches the session anyway with the current fields
     * and closes this screen, negative just dismisses. Fields are read at click time, so choices
     * made after creation are used.
     */
    public AlertDialog createBooleanDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip8));
        builder.setNeutralButton(getString(R.string.connect_ble), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (AppConstant.IS_SINGLE_VERSION) {
                    //连接蓝牙
                    bleUtil.scan();
                } else {
                    //跳转界面连接蓝牙
                    entrance.toDeviceManagerActivity();
                }
            }
        });
        builder.setPositiveButton(getString(R.string.commit2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (businessType == 1) {
                    // Both launches read the fields at the moment of the click, so the values
                    // match those the direct launch in onClick would have sent.
                    entrance.toEntertainmentPlayActivity(musicType, songNum, isOn);
                } else {
                    entrance.toTrainPlayActivity(trainType, lowestBpm, highestBpm, bpmType);
                }
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                bleDialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        // The prompt can be closed with back or by touching outside it, which leaves the screen
        // unchanged.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume dereferences bleUtil, which is only assigned in initData.
        bleUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bleUtil.onPause();
    }

    @Override
    public void setSpecialListener() {

        // The bpm dialogs exist only in training mode, so their listeners are attached only there;
        // the BleUtil callback below is set in both modes.
        if (businessType == 2) {

            //最高最低bpm设置
            lowBpmDialog.setPostListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: picking "105" sets lowestBpm to 105 and shows "105"; an entry that
                    // is not an integer would throw NumberFormatException here.
                    lowestBpm = Integer.parseInt(lowBpmDialog.getCurrentString());
                    ViewTools.setStringToTextView(EntertainmentSettingActivity.this, R.id.lowest_bpm_text, lowestBpm + "");
                    lowBpmDialog.dismiss();
                }
            });

            highBpmDialog.setPostListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highestBpm = Integer.parseInt(highBpmDialog.getCurrentString());
                    ViewTools.setStringToTextView(EntertainmentSettingActivity.this, R.id.highest_bpm_text, highestBpm + "");
                    highBpmDialog.dismiss();
                }
            });

            highBpmDialog2.setPostListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highBpmDialog2.dismiss();

                    // Position 0 gives bpmType 1 and the low label; position 2 (the 30/30 option)
                    // gives 3 and the high2 label; position 3 gives 4 and the limit label.
                    bpmType = highBpmDialog2.getCurrentItem() + 1;//选中的下标

                    //判断
                    switch (bpmType) {
                        case 1:
                            ViewTools.setStringToTextView(EntertainmentSettingActivity.this, R.id.highest_bpm_text2, getString(R.string.low));
                            break;
                        case 2:
                            ViewTools.setStringToTextView(EntertainmentSettingActivity.this, R.id.highest_bpm_text2, getString(R.string.mid));
                            break;
                        case 3:
                            ViewTools.setStringToTextView(EntertainmentSettingActivity.this, R.id.highest_bpm_text2, getString(R.string.high2));
                            break;
                        case 4:
                            ViewTools.setStringToTextView(EntertainmentSettingActivity.this, R.id.highest_bpm_text2, getString(R.string.limit));
                            break;
                    }
                }
            });
        }


        //蓝牙连接
        bleUtil.setBleCallback(new BleUtil.BleCallback() {
            @Override
            public void onClickItem() {
                setDialogMessage(getString(R.string.connecting));
                showDialog();
            }

            @Override
            public void onSearchFail() {
                dismissDialog();
                showShortToast(getString(R.string.search_none));
            }

            @Override
            public void onConnectSuccess(String deviceName, String macAddress) {
                dismissDialog();
                showShortToast(getString(R.string.connect_success));
            }

            @Override
            public void onConnectFail() {
                dismissDialog();
                showShortToast(getString(R.string.connect_fail));
            }

            @Override
            public void onConnectBreak() {
                dismissDialog();
                showShortToast(getString(R.string.connect_break));
            }
        });
    }

    private void onColorChange(int i) {
        ViewTools.setTextViewTextColor(this, R.id.min_text1, getResources().getColor(R.color.theme_white));
        ViewTools.setTextViewTextColor(this, R.id.min_text2, getResources().getColor(R.color.theme_white));
        ViewTools.setTextViewTextColor(this, R.id.min_text3, getResources().getColor(R.color.theme_white));
        ViewTools.setTextViewTextColor(this, R.id.min_text4, getResources().getColor(R.color.theme_white));
        ViewTools.setTextViewTextColor(this, R.id.min_text5, getResources().getColor(R.color.theme_white));
        switch (i) {
            case 1:
                ViewTools.setTextViewTextColor(this, R.id.min_text1, getResources().getColor(R.color.theme_blue0076FF));
                break;
            case 2:
                ViewTools.setTextViewTextColor(this, R.id.min_text2, getResources().getColor(R.color.theme_blue0076FF));
                break;
            case 3:
                ViewTools.setTextViewTextColor(this, R.id.min_text3, getResources().getColor(R.color.theme_blue0076FF));
                break;
            case 4:
                ViewTools.setTextViewTextColor(this, R.id.min_text4, getResources().getColor(R.color.theme_blue0076FF));
                break;
            case 5:
                ViewTools.setTextViewTextColor(this, R.id.min_text5, getResources().getColor(R.color.theme_blue0076FF));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // In entertainment the progress equals songNum times 4 (5 songs give 20, 25 give 100); in
        // training the four rows give 25, 50, 75 and 100 for trainType 1 to 4.
        switch (view.getId()) {
            case R.id.pro_layout1:
                songNum = 5;

                if (businessType == 1) {
                    progressBar.setProgress(20);
                } else if (businessType == 2) {//训练
                    progressBar.setProgress(25);
                    trainType = 1;

                    //自由锻炼布局隐藏
                    ViewTools.setGone(this, R.id.free_layout);
                }

                break;
            case R.id.pro_layout2:
                songNum = 10;

                if (businessType == 1) {
                    progressBar.setProgress(40);
                } else if (businessType == 2) {//训练
                    progressBar.setProgress(50);
                    trainType = 2;

                    //自由锻炼布局隐藏
                    ViewTools.setGone(this, R.id.free_layout);
                }
                break;
            case R.id.pro_layout3:
                songNum = 15;

                if (businessType == 1) {
                    progressBar.setProgress(60);
                } else if (businessType == 2) {//训练
                    progressBar.setProgress(75);
                    trainType = 3;

                    //自由锻炼布局隐藏
                    ViewTools.setGone(this, R.id.free_layout);
                }

                break;
            case R.id.pro_layout4:
                songNum = 20;

                if (businessType == 1) {
                    progressBar.setProgress(80);
                } else if (businessType == 2) {//训练
                    progressBar.setProgress(100);
                    trainType = 4;

                    //自由锻炼布局显示
                    ViewTools.setVisible(this, R.id.free_layout);
                }

                break;
            case R.id.pro_layout5:
                // Only reachable in entertainment, since training hides this row; it fills the bar
                // and selects 25 songs.
                progressBar.setProgress(100);
                songNum = 25;
                break;
            case R.id.lowest_bpm_layout:
                lowBpmDialog.show();
                break;
            case R.id.highest_bpm_layout:
                highBpmDialog.show();
                break;
            case R.id.highest_bpm_layout2:
                highBpmDialog2.show();
                break;
            case R.id.switch_img:

                //点击切换开关状态
                if (isOn) {
                    isOn = false;

                    //更改背景颜色
                    ViewTools.setImageViewBackround(this, R.id.switch_img, R.mipmap.switch_off);
                } else {
                    isOn = true;

                    //更改背景颜色
                    ViewTools.setImageViewBackround(this, R.id.switch_img, R.mipmap.switch_on);
                }

                break;
            case R.id.backup_layout:

                // Backup music uses musicType 1; if no device is connected the prompt is shown and
                // its confirm button launches with this same type.
                musicType = 1;

                //如果设备已经连接
                if (AppConstant.IS_CONNECT) {
                    entrance.toEntertainmentPlayActivity(musicType, songNum, isOn);
                    finish();
                } else
                    //创建蓝牙连接检测提示框
                    bleDialog.show();
                break;
            case R.id.local_layout:
                musicType = 2;

                //如果设备已经连接
                if (AppConstant.IS_CONNECT) {
                    entrance.toEntertainmentPlayActivity(musicType, songNum, isOn);
                    finish();
                } else
                    //创建蓝牙连接检测提示框
                    bleDialog.show();
                break;
            case R.id.post_btn://开始播放按钮

                //娱乐
                if (businessType == 1) {
                    // The start button plays with musicType 0, distinct from the backup (1) and
                    // local (2) rows.
                    musicType = 0;

                    //如果设备已经连接
                    if (AppConstant.IS_CONNECT) {
                        entrance.toEntertainmentPlayActivity(musicType, songNum, isOn);
                        finish();
                    } else
                        //创建蓝牙连接检测提示框
                        bleDialog.show();
                } else {

                    //判断心率
                    if (highestBpm < lowestBpm) {
                        showShortToast(getString(R.string.tip9));
                        return;
                    }

                    //如果设备已经连接
                    if (AppConstant.IS_CONNECT) {
                        entrance.toTrainPlayActivity(trainType, lowestBpm, highestBpm, bpmType);
                        finish();
                    } else
                        //创建蓝牙连接检测提示框
                        bleDialog.show();
                }

                break;
        }
        // Every click is passed on to the base class after the cases above.
        super.onClick(view);
    }

    @Override
    public void success(int what, String result) {

        // For the backup list, song durations in seconds are summed and divided by 60 with integer
        // division. Example: songs of 200 s and 250 s give 450 s, shown as 7 minutes and 2 songs;
        // an empty list shows 0 and 0. A code other than 1 leaves the text unchanged, and any
        // exception while parsing shows the data-error toast.
        switch (what) {
            //备份列表
            case MConnect.BACKUP_MUSIC_LIST:
                try {
                    BackupMusicList backupMusicList = MGson.fromJson(result, BackupMusicList.class);
                    if (backupMusicList.getCode() == 1) {
                        List<MusicEntity> musicList = backupMusicList.getData().getFavor_list();

                        //总时长（分钟）
                        int totalNum = 0;
                        for (MusicEntity music : musicList) {
                            totalNum += music.getSong_duration();//计算总时长（秒）
                        }
                        totalNum /= 60;

                        //文本显示
                        ViewTools.setStringToTextView(this, R.id.backup_num_text, getString(R.string.about) + " " + totalNum + " " + getString(R.string.minute) + " " + musicList.size() + " " + getString(R.string.songs) + getString(R.string.music));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }

        // The reply is also passed to the base class for every request code.
        super.success(what, result);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to BleUtil first, then to the base class.
        bleUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
