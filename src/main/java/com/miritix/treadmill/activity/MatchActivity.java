/*
 * Runs a live treadmill race screen. It reads the room, host, mode and target from the launching
 * bundle and starts the treadmill through a device broadcast. Device readings then fill the time,
 * speed, distance and calorie labels, and each one is forwarded to the socket service as a
 * "datasave" message. The service answers with "game_user_list" feedback, which becomes track
 * positions and rider avatars on the MatchView, and "gameover" opens the completion screen.
 * Background music is fetched once the device reports start, or right away when not connected. Its
 * playback speed follows the runner's step frequency relative to the song's bpm.
 */
package com.miritix.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.SocketConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.ReadyDialog;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.miritix.treadmill.pub.entity.DataEntity;
import com.miritix.treadmill.pub.entity.MusicEntity;
import com.miritix.treadmill.pub.result.GameUserListResult;
import com.miritix.treadmill.pub.result.MusicListResult;
import com.miritix.treadmill.pub.util.ActivityEntrance;
import com.miritix.treadmill.pub.util.MQuickPlayer;
import com.miritix.treadmill.pub.util.MTimer;
import com.miritix.treadmill.pub.util.http.KiraParams;
import com.miritix.treadmill.pub.view.MatchView;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;
import com.kira.kiralibrary.view.circularimg.CircularImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 比赛界面
 */
public class MatchActivity extends MyActivityBase {
    /**
     * Used as the SharedPreferences file name in initData; updateImf writes the current cover URL
     * into it.
     */
    public static final String MATCH_MODE = "MATCH_MODE";

    private MatchView matchView;

    /**
     * 1 means a distance race with target in km; any other value means a timed race with target in
     * minutes.
     */
    private int game_mode;
    private int target = 1;

    /**
     * User id whose entry is always drawn in the centre lane with avatar slot 3.
     */
    private int master_id;

    /**
     * Sent in every datasave message and carried into the CompleteEntity snapshot.
     */
    private int game_room_id;
    /**
     * Set only when the pause screen returns RESULT_OK, so that onResume no longer re-registers
     * the device receiver or restarts music.
     */
    private boolean isFinish;
    private ReadyDialog readyDialog;

    private MQuickPlayer player;
    /**
     * Tracks in server order; their links are handed to the player in the same order, and index
     * points into this list.
     */
    private ArrayList<MusicEntity> list = new ArrayList<>();
    private int index;
    private MusicEntity currentMusic;
    private SharedPreferences sp;

    /**
     * Starting value used by test() and sendSpeed until the first device reading overwrites it.
     */
    private float speed = 1.6f;
    private int totalSec;
    private float distance;
    private long kcal;
    private long frequency;
    private MTimer timer;
    /**
     * Previous device reading, compared with the new one to detect a frequency change of more than
     * 3.
     */
    private DataEntity lastDataEntity;

    /**
     * Time of the last playback-speed change; onGetData allows a new change only after 1200 ms
     * have passed since this.
     */
    private long lastBpmTimeStamp;
    /**
     * Last computed rate before clamping, compared at two decimals so tiny changes don't retune
     * the player.
     */
    private float lastRate;

    /**
     * Rendered avatar bitmaps for lanes 1 to 5, left to right. A null slot means no avatar yet, so
     * every list update requests a download again until one succeeds.
     */
    private Bitmap person1;
    private Bitmap person2;
    private Bitmap person3;
    private Bitmap person4;
    private Bitmap person5;

    /**
     * Length of one of the twelve track segments; onFeedback divides each rider's kilo value by it
     * to get a lane position.
     */
    private float unit;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_match);

        // Bundle.getInt returns 0 for an absent key, and a target of 0 would make unit 0 in
        // initData.
        game_room_id = bundle.getInt("game_room_id");
        master_id = bundle.getInt("master_id");
        game_mode = bundle.getInt("game_mode");
        target = bundle.getInt("target");
    }

    @Override
    public void initModule() {
        if (game_mode == 1) {
            // For example, mode 1 with target 5 gives "5km" followed by the localized race label.
            setMyTitle(target + "km" + getString(R.string.compete_in_speed));
        } else {
            setMyTitle(target + getString(R.string.minute) + getString(R.string.compete_in_speed));
        }
        matchView = (MatchView) findViewById(R.id.match_view);

        readyDialog = new ReadyDialog(this);

        // Only a connected treadmill gets the ready dialog and start command. The dialog is
        // dismissed by the START broadcast and recoloured by the THREE, TWO and ONE countdown
        // broadcasts.
        if (AppConstant.IS_CONNECT) {
            readyDialog.show();
            sendCommand(DeviceConstant.SEND_START);
        }

        // Routes taps on the pause icon to onClick.
        ViewTools.setViewClickListener(this, R.id.pause_img, this);
    }

    private void startAnimation() {
        // Clearing first means a new track's onPrepared restarts the rotation instead of layering
        // on the old one.
        stopAnimation();
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R
                .anim.rotate_anim);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the cover spinning at a constant rate rather than easing in
        // and out.
        operatingAnim.setInterpolator(lin);
        CircularImage picImg = (CircularImage) findViewById(R.id.pic_img);
        picImg.startAnimation(operatingAnim);
    }

    private void stopAnimation() {
        CircularImage picImg = (CircularImage) findViewById(R.id.pic_img);
        picImg.clearAnimation();
    }

    @Override
    public void initData() {
        player = new MQuickPlayer(this);
        sp = getSharedPreferences(MATCH_MODE, MODE_PRIVATE);

        // Track is split into 12 segments: km in distance mode, seconds in time mode
        if (game_mode == 1) {
            // For example, a 6 km race gives 0.5 km per segment, and a 12-minute race gives
            // 12*60/12 = 60 per segment.
            unit = target / 12f;
        } else {
            unit = target * 60 / 12f;
        }
        sPM("unit:" + unit);

        // Paired with the unregister in onDestroy, so race feedback keeps arriving while the pause
        // screen is on top.
        addSocketReceiver();

        // When a treadmill is connected, music waits for its START broadcast, which calls getData.
        if (!AppConstant.IS_CONNECT) {
            getData();
        }
    }

    private void getData() {
        AppConfig config = new AppConfig(this);
        ConnectivityManager manager = ((ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Music is requested on Wi-Fi, or on other networks only when AppConfig.isOn() is true;
        // otherwise nothing is fetched and no track plays. The reply arrives in success under
        // MUSIC_LIST.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            connect.getMusicList(-1, this);
        } else if (config.isOn()) {
            connect.getMusicList(-1, this);
        }
    }

    private void test() {
        // Builds simulated readings on a one-second timer in place of the device. onDestroy
        // cancels this timer if it was created.
        timer = new MTimer();
        timer.setCountdownFinishListener(new MTimer.CountdownFinishListener() {
            @Override
            public void onCountdownFinish() {
                totalSec += 1;

                float perSec = totalSec / 3600f;
                // Calories grow with elapsed hours and fall with speed. For example, totalSec 3600
                // at speed 1.6 gives 55*1*30/1.6 = 1031.25, stored as 1031.
                kcal = (long) (55 * perSec * 30 / speed);

                // Each tick adds a random amount from getRandomNumber(0, 10) divided by 100, so at
                // most 0.1 km when 10 is drawn.
                float kilo = UsualTools.getRandomNumber(0, 10) / 100f;
                distance = distance + kilo;

                // Speed goes to the device only every fifth second, while the distance step is
                // reported every tick.
                if (totalSec % 5 == 0) {
                    sendSpeed();
                }
                sendKilo(kilo);

                // The label is touched through runOnUiThread so the view is updated on the main
                // thread, whichever thread the timer calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int hour = totalSec / 3600;
                        // For example, totalSec 3725 gives hour 1, min (3725-3600)/60 = 2 and sec
                        // 5, shown as "01:02:05".
                        int min = (totalSec - hour * 3600) / 60;
                        int sec = totalSec - hour * 3600 - min * 60;
                        ViewTools.setStringToTextView(MatchActivity.this, R.id.time_text, getNewTime
                                (hour) + ":" + getNewTime(min) + ":" + getNewTime(sec));
                    }
                });
            }
        });
        timer.schedule(0L, 1000L);
    }

    @Override
    protected void onResume() {
        if (!isFinish) {
            addReceiver();

            // Only a player paused with tracks loaded is resumed; before the music list arrives,
            // list is empty and nothing starts.
            if (player != null && player.isPause()) {
                if (list.size() != 0) {
                    try {
                        player.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            super.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Undoes the registration made in onResume.
        unregisterReceiver(receiver);
        super.onPause();
    }

    private void addReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
        registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The command extra defaults to -1 when absent, which matches no case and is ignored.
            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case DeviceConstant.START:
                    readyDialog.dismiss();
                    // Music is fetched only after the treadmill confirms the start, so playback
                    // begins with the run.
                    getData();
                    break;
                case DeviceConstant.DATA:
                    DataEntity data = (DataEntity) intent.getSerializableExtra("data");
                    onGetData(data);
                    break;
                case DeviceConstant.PAUSE:
                    // A pause or stop from the treadmill, including one requested through onClick,
                    // ends up in pause() or stop() here.
                    pause();
                    break;
                case DeviceConstant.STOP:
                    stop();
                    break;
                case DeviceConstant.CONNECT_BREAK:
                    // Device connection lost
                    Mdialog.showUpdateDialog(MatchActivity.this, getString(R.string
                            .connect_break), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Logging out and finishing leaves the race without sending a leave
                            // message to the socket service.
                            UsualTools.loginOut(getApplicationContext(), MainActivity.class, null);
                            finish();
                        }
                    });
                    break;
                case DeviceConstant.THREE:
                    // Counts the ready dialog down from 3 to 1 as the treadmill reports each step.
                    readyDialog.updateColor(3);
                    break;
                case DeviceConstant.TWO:
                    readyDialog.updateColor(2);
                    break;
                case DeviceConstant.ONE:
                    readyDialog.updateColor(1);
                    break;
            }
        }
    };

    private void onGetData(DataEntity dataEntity) {
        // For example, a time of 125 gives min 2 and s 5, shown as "02:05". Minutes are not
        // wrapped into hours, so 3725 shows "62:05".
        int min = dataEntity.getTime() / 60;
        int s = dataEntity.getTime() - min * 60;

        String time_min = "" + min;
        String time_s = "" + s;

        if (time_min.length() == 1) {
            time_min = "0" + time_min;
        }
        if (time_s.length() == 1) {
            time_s = "0" + time_s;
        }

        // The device reading replaces the local totals, so the snapshot from getCompleteEntity
        // always reflects the latest reading.
        totalSec = dataEntity.getTime();
        distance = dataEntity.getDistance();
        kcal = dataEntity.getCalorie();
        speed = dataEntity.getSpeed();
        frequency = dataEntity.getFrequency();

        ViewTools.setStringToTextView(this, R.id.time_text, time_min + ":" + time_s);
        ViewTools.setStringToTextView(this, R.id.speed_text, speed + "km/h");
        ViewTools.setStringToTextView(this, R.id.distance_text, distance + "km");
        ViewTools.setStringToTextView(this, R.id.heat_text, kcal + "cal");

        // Each reading goes back to the device service as speed and to the socket service as total
        // distance.
        sendSpeed();
        sendKilo(distance);

        long currentStamp = System.currentTimeMillis();

        // Adjust playback speed to the running frequency relative to the song's bpm
        if (currentMusic != null && currentMusic.getSong_bpm() != 0) {
            // Retuning happens at most once per 1200 ms, and only after a previous reading exists.
            if (currentStamp - lastBpmTimeStamp > 1200) {
                if (lastDataEntity != null) {
                    if (Math.abs(lastDataEntity.getFrequency() - dataEntity.getFrequency()) > 3) {
                        // The rate is steps per minute over song bpm. For example, frequency 150
                        // with bpm 120 gives 1.25.
                        float rate = dataEntity.getFrequency() * 1f / currentMusic.getSong_bpm();
                        // Below 110 steps the music plays at normal speed, whatever the ratio.
                        if (dataEntity.getFrequency() < 110) {
                            rate = 1;
                        }
                        String lastRate_text = String.format("%.2f", lastRate);
                        String rate_text = String.format("%.2f", rate);
                        // Compared as two-decimal text, so 1.251 and 1.249 both read "1.25" and
                        // cause no change.
                        if (!lastRate_text.equals(rate_text)) {
                            this.lastRate = rate;
                            sPM("rate:" + rate_text);
                            // Clamping changes only the text passed to the player, not lastRate.
                            // For example, frequency 250 with bpm 100 gives 2.5, played at 2.
                            if (rate < 0.8f) {
                                rate_text = "0.8";
                            }
                            if (rate > 2f) {
                                rate_text = "2";
                            }
                            player.setPlaybackSpeed(Float.parseFloat(rate_text));
                            // The timestamp moves only when the speed really changed, so an
                            // ignored reading doesn't delay the next change.
                            lastBpmTimeStamp = currentStamp;
                        }
                    }
                }
            }
        }

        // Stored for every reading, so the next frequency comparison is against the reading just
        // before it, not the last one that changed the speed.
        lastDataEntity = dataEntity;
    }

    private String getNewTime(int time) {
        String newTime = "" + time;
        // Pads to two digits: 7 becomes "07", while 12 stays "12".
        if (newTime.length() == 1) {
            newTime = "0" + newTime;
        }
        return newTime;
    }

    private void sendSpeed() {
        // Skipped when no treadmill is connected; otherwise the current speed travels in
        // "extraFloat" under SEND_SPEED.
        if (AppConstant.IS_CONNECT) {
            Intent intent = new Intent();
            intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
            intent.putExtra("command", DeviceConstant.SEND_SPEED);
            intent.putExtra("extraFloat", speed);
            sendBroadcast(intent);
        }
    }

    private void addSocketReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SocketConstant.SERVICE_BOARDCAST);
        registerReceiver(socketReceiver, filter);
    }

    private BroadcastReceiver socketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A FEEDBACK broadcast carries the event name in "extra" and its JSON payload in
            // "extra2".
            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case SocketConstant.CONNECT_SUCCESS:
                    sPM("CONNECT_SUCCESS");
                    break;
                case SocketConstant.FEEDBACK:
                    String event = intent.getStringExtra("extra");
                    String value = intent.getStringExtra("extra2");

                    onFeedback(event, value);
                    break;
            }
        }
    };

    private void onFeedback(String event, String value) {
        sPM("event:" + event);
        sPM("value:" + value);
        // The event string is dereferenced directly, so feedback without "extra" throws here.
        if (event.equals("game_user_list")) {
            try {
                GameUserListResult result = MGson.fromJson(value, GameUserListResult.class);
                if (result.getCode() == 1) {
                    List<GameUserListResult.DataBean> data = result.getData();

                    // A -1 lane means no rider in that lane.
                    int index = 0;
                    int left1 = -1;
                    int left2 = -1;
                    int center = -1;
                    int right1 = -1;
                    int right2 = -1;
                    // The host goes to the centre. Other users fill lanes by arrival order: first
                    // left1, second right1, third left2, fourth right2; a fifth or later user is
                    // counted but not drawn.
                    for (GameUserListResult.DataBean bean : data) {
                        // The current user's own row overwrites the labels, so these show server
                        // values between device readings.
                        if (bean.getUser_id() == AppConstant.USERID) {
                            ViewTools.setStringToTextView(this, R.id.speed_text, bean.getSpeed() +
                                    "km/h");
                            ViewTools.setStringToTextView(this, R.id.distance_text, bean.getKilo() +
                                    "km");
                            ViewTools.setStringToTextView(this, R.id.heat_text, bean.getCalorie() +
                                    "cal");
                        }
                        if (bean.getUser_id() == master_id) {
                            // Lane position is kilo over unit, truncated: kilo 2.7 with unit 0.5
                            // gives segment 5.
                            center = (int) (bean.getKilo() / unit);
                            if (person3 == null) {
                                // Avatars are requested only while their slot is still null.
                                // Several updates before one finishes can therefore start several
                                // downloads for the same slot.
                                downloadHead(3, bean.getHead_img());
                            }
                        } else {
                            if (index == 0) {
                                left1 = (int) (bean.getKilo() / unit);
                                if (person2 == null) {
                                    downloadHead(2, bean.getHead_img());
                                }
                            } else if (index == 1) {
                                right1 = (int) (bean.getKilo() / unit);
                                if (person4 == null) {
                                    downloadHead(4, bean.getHead_img());
                                }
                            } else if (index == 2) {
                                left2 = (int) (bean.getKilo() / unit);
                                if (person1 == null) {
                                    downloadHead(1, bean.getHead_img());
                                }
                            } else if (index == 3) {
                                right2 = (int) (bean.getKilo() / unit);
                                if (person5 == null) {
                                    downloadHead(5, bean.getHead_img());
                                }
                            }
                            index += 1;
                        }
                    }
                    sPM("update");
                    matchView.updatePositions(left2, left1, center, right1, right2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.equals("gameover")) {
            // The result is set and finish() called before the completion screen opens with the
            // current totals.
            setResult(RESULT_OK);
            finish();
            entrance.toCompleteActivity(getCompleteEntity());
        }
    }

    private void downloadHead(final int position, String url) {
        sPM("url:" + url);
        KiraParams params = new KiraParams();
        params.setUri(url);
        // Fetches the image as raw bytes and decodes them into a Bitmap for setPerson.
        x.http().get(params, new Callback.CommonCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                sPM("onSuccess");
                setPerson(position, BitmapFactory.decodeByteArray(result, 0, result.length));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sPM("onError");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void setPerson(int position, Bitmap bitmap) {
        sPM("setPerson:" + position);
        // Inflated with no parent, so it is measured and drawn off screen only to produce a
        // bitmap.
        View view = getLayoutInflater().inflate(R.layout.layout_match_person, null);
        switch (position) {
            case 1:
                // Each slot uses its own background frame around the same round head image.
                ViewTools.setBackgroundResource(view, R.id.person_layout, R.mipmap.person1);
                break;
            case 2:
                ViewTools.setBackgroundResource(view, R.id.person_layout, R.mipmap.person2);
                break;
            case 3:
                ViewTools.setBackgroundResource(view, R.id.person_layout, R.mipmap.person3);
                break;
            case 4:
                ViewTools.setBackgroundResource(view, R.id.person_layout, R.mipmap.person4);
                break;
            case 5:
                ViewTools.setBackgroundResource(view, R.id.person_layout, R.mipmap.person5);
                break;
        }
        CircularImage head_img = (CircularImage) view.findViewById(R.id.head_img);
        head_img.setImageBitmap(bitmap);

        // The badge is rendered at exactly the x74 by x120 dimension sizes.
        int width = (int) getResources().getDimension(R.dimen.x74);
        int height = (int) getResources().getDimension(R.dimen.x120);
        if (view != null) {
            // Give an chance for the view to clean up itself.
            view.clearFocus();
            view.setPressed(false);
            // Drawing-cache flags, background colour and alpha are saved here and restored after
            // the bitmap is taken, so the render sees full opacity and no cache colour.
            final boolean willNotCache = view.willNotCacheDrawing();
            view.setWillNotCacheDrawing(false);

            final int color = view.getDrawingCacheBackgroundColor();
            view.setDrawingCacheBackgroundColor(0);
            final float alpha = view.getAlpha();
            view.setAlpha(1.0f);
            if (color != 0) {
                view.destroyDrawingCache();
            }

            // Measure.
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View
                    .MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View
                    .MeasureSpec.EXACTLY);
            // An unattached view has no size until it is measured and laid out explicitly; without
            // this the drawing cache would be empty.
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, width, height);

            // Get cache.
            view.buildDrawingCache();
            Bitmap cacheBitmap = view.getDrawingCache();
            if (cacheBitmap == null) {
                // With no cache the slot stays null, and a later list update downloads the avatar
                // again.
                return;
            }

            // The result is taken before destroyDrawingCache below, so it does not depend on the
            // cache that is cleared.
            final Bitmap newBitmap = Bitmap.createBitmap(cacheBitmap);

            // Restore status.
            view.setAlpha(alpha);
            view.destroyDrawingCache();
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);

            switch (position) {
                case 1:
                    person1 = newBitmap;
                    matchView.setPerson1(person1);
                    break;
                case 2:
                    person2 = newBitmap;
                    matchView.setPerson2(person2);
                    break;
                case 3:
                    person3 = newBitmap;
                    // The centre slot uses setPerson rather than a numbered setter.
                    matchView.setPerson(person3);
                    break;
                case 4:
                    person4 = newBitmap;
                    matchView.setPerson4(person4);
                    break;
                case 5:
                    person5 = newBitmap;
                    matchView.setPerson5(person5);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the rotation, stops the simulated timer if it was created, removes the socket
        // receiver registered in initData, and releases the player.
        stopAnimation();
        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver(socketReceiver);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private void sendCommand(int command) {
        // Device commands are dropped silently when no treadmill is connected.
        if (AppConstant.IS_CONNECT) {
            Intent intent = new Intent();
            intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
            intent.putExtra("command", command);
            sendBroadcast(intent);
        }
    }

    /**
     * Sends a command to the socket service with an event name and payload; unlike the device
     * variant, it has no connection check.
     */
    private void sendCommand(int command, String event, String value) {
        Intent intent = new Intent();
        intent.setAction(SocketConstant.ACTIVITY_BOARDCAST);
        intent.putExtra("command", command);
        intent.putExtra("extra", event);
        intent.putExtra("extra2", value);
        sendBroadcast(intent);
    }

    private void sendKilo(float kilo) {
        // Distance goes out as text with two decimals, while calorie, speed and bpm go out as
        // floats taken from the current fields.
        String user_kilo = UsualTools.stayPoint(kilo, 2);
        float user_calorie = kcal;
        float user_speed = speed;
        float user_bpm = frequency;

        JSONObject object = new JSONObject();
        try {
            object.put("room_id", game_room_id);
            object.put("user_id", AppConstant.USERID);
            object.put("user_kilo", user_kilo);
            object.put("user_calorie", user_calorie);
            object.put("user_speed", user_speed);
            object.put("user_bpm", user_bpm);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The socket service receives the JSON under event "datasave" with the SEND command.
        sendCommand(SocketConstant.SEND, "datasave", object.toString());
    }

    @Override
    public void setSpecialListener() {

    }

    /**
     * Snapshot of the current totals for the pause and completion screens; frequency is narrowed
     * to int and mode is fixed at 3.
     */
    private CompleteEntity getCompleteEntity() {
        CompleteEntity entity = new CompleteEntity();
        entity.setGameRoomId(game_room_id);
        entity.setHead_URL(AppConstant.HEAD_URL);
        entity.setTotalSec(totalSec);
        entity.setDistance(distance);
        entity.setKcal(kcal);
        entity.setSpeed(speed);
        entity.setFrequency((int) frequency);
        entity.setMode(3);
        return entity;
    }

    private void updateImf() {
        // Sets currentMusic, which onGetData uses for bpm matching, from the current index.
        currentMusic = list.get(index);
        fb.display(findViewById(R.id.pic_img), currentMusic.getSong_cover());
        ViewTools.setStringToTextView(this, R.id.name_text, currentMusic.getSong_title());
        ViewTools.setStringToTextView(this, R.id.singer_text, currentMusic.getSong_author());

        SharedPreferences.Editor editor = sp.edit();
        // Saves the current cover URL under "match_img" in the MATCH_MODE preferences.
        editor.putString("match_img", currentMusic.getSong_cover());
        editor.apply();
    }

    private void play() throws IOException {
        // The player receives no index from this class; index here drives only the displayed info
        // and currentMusic.
        updateImf();

        player.setOnPreparedListener(new MQuickPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                try {
                    player.start();
                    // Playback and cover rotation start only once the player reports the track is
                    // prepared.
                    startAnimation();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        player.setOnCompletionListener(new MQuickPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                MatchActivity.this.onCompletion();
            }
        });
        // Both listeners are set again on every track before prepare() is called.
        player.prepare();
    }

    private void onCompletion() {
        index++;

        // Wraps to the first track after the last. With three tracks, index goes 0, 1, 2, then
        // back to 0.
        if (index == list.size()) {
            index = 0;
        }

        try {
            play();
        } catch (IOException e) {
            e.printStackTrace();
            showShortToast(getString(R.string.play_error));
        }
    }

    /**
     * The back key is ignored, so the race can only be left through the pause screen, the stop
     * command or gameover.
     */
    @Override
    public void onBackPressed() {

    }

    private void leave() {
        // The room gets the leave event before the socket disconnect is requested.
        sendCommand(SocketConstant.SEND, "leave", "");
        sendCommand(SocketConstant.DISCONNECT, null, null);
    }

    private void pause() {
        if (player != null) {
            player.pause();
        }
        // The pause screen's RESULT_OK comes back in onActivityResult under PAUSE_CODE.
        entrance.toPauseActivity(getCompleteEntity());
    }

    private void stop() {
        if (player != null) {
            player.pause();
        }
        entrance.toCompleteActivity(getCompleteEntity());
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pause_img:
                // A connected treadmill is asked to pause first, and its PAUSE broadcast then
                // calls pause(); without a device the pause happens at once.
                if (AppConstant.IS_CONNECT) {
                    sendCommand(DeviceConstant.PAUSE);
                } else {
                    pause();
                }
                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode) {
            case MConnect.MUSIC_LIST:
                dismissDialog();
                try {
                    MusicListResult result1 = MGson.fromJson(result, MusicListResult.class);
                    if (result1.getCode() == 1) {
                        List<MusicEntity> data = result1.getData();
                        // Tracks are appended, and paths are built in the same order, so a
                        // position in list matches the same position in paths.
                        list.addAll(data);

                        if (list.size() != 0) {
                            ArrayList<String> paths = new ArrayList<>();
                            for (MusicEntity entity : list) {
                                paths.add(entity.getSong_link());
                            }
                            player.setPaths(paths);
                            play();
                        } else {
                            // Tells the user no music is available, and the race continues without
                            // sound.
                            showShortToast(getString(R.string.none_music));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed reply shows the data error toast, and no music plays.
                    showDataErrorToast();
                }
                break;
        }
        super.success(requestCode, result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ActivityEntrance.PAUSE_CODE:
                    // Marks the race finished so onResume skips its work, then leaves the room and
                    // closes. Any other result returns here through onResume, which restarts the
                    // paused music.
                    isFinish = true;
                    leave();
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
