package com.miritix.treadmill.music;

import static com.miritix.treadmill.FakeApi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.CompleteActivity;
import com.miritix.treadmill.activity.EntertainmentPlayActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.activity.PauseActivity;
import com.miritix.treadmill.activity.SettingActivity;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.miritix.treadmill.pub.entity.DataEntity;
import com.miritix.treadmill.pub.util.ActivityEntrance;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PauseCompleteTest {
    private FakeApi api;
    private Music music;

    @Before
    public void setUp() throws Exception {
        api = new FakeApi();
        music = new Music();
        Music.network(ConnectivityManager.TYPE_WIFI);
        api.answer("getMusic", "{\"code\":1,\"data\":[" + Music.song(1, 180, 120) + "," + Music.song(2, 200, 120) + "," + Music.song(3, 100, 120) + "]}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** The entertainment play screen as the setting screen opens it, playing its first song. */
    private ActivityController<EntertainmentPlayActivity> play() {
        Bundle bundle = new Bundle();
        bundle.putInt("musicType", 0);
        bundle.putInt("progress", 5);
        bundle.putBoolean("isSetRate", true);
        ActivityController<EntertainmentPlayActivity> play = Robolectric.buildActivity(EntertainmentPlayActivity.class,
                new Intent().putExtra("bundle", bundle)).setup();
        assertTrue(idleUntil(() -> music.playing() == 1));
        return play;
    }

    @Test
    public void pauseShowsRunDataContinuesTheSongAndLongPressStops() {
        ActivityController<EntertainmentPlayActivity> play = play();
        DataEntity data = new DataEntity();
        data.setTime(3725);
        data.setDistance(1.234f);
        data.setCalorie(88);
        data.setSpeed(6.5f);
        data.setFrequency(150);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("TREADMILL_DEVICE_SERVICE_BOARDCAST")
                .putExtra("command", 15).putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();

        play.get().findViewById(R.id.pause_img).performClick();
        assertEquals(0, music.playing());
        ActivityController<PauseActivity> pause = Music.open(play.get(), PauseActivity.class);
        play.pause();
        assertEquals("01:02:05", Music.text(pause.get(), R.id.time_text));
        assertEquals("6.5km/h", Music.text(pause.get(), R.id.speed_text));
        assertEquals("1.23km", Music.text(pause.get(), R.id.distance_text));
        assertEquals("88kcal", Music.text(pause.get(), R.id.cal_text));
        assertEquals("150spm", Music.text(pause.get(), R.id.fre_text));

        // continue: the pause screen closes and the same song goes on, the next one still preloaded
        pause.get().findViewById(R.id.post_btn).performClick();
        assertTrue(pause.get().isFinishing());
        play.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, music.playing());
        assertEquals(2, music.preloaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(2, music.playing());
        assertEquals("Title2", Music.text(play.get(), R.id.name_text));

        // long press on stop: the complete screen, and the play screen closes on the result
        play.get().findViewById(R.id.pause_img).performClick();
        pause = Music.open(play.get(), PauseActivity.class);
        pause.get().findViewById(R.id.stop_btn).performLongClick();
        assertTrue(pause.get().isFinishing());
        assertEquals(CompleteActivity.class.getName(), shadowOf(pause.get()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(play.get()).receiveResult(pause.get().getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.get().isFinishing());
    }

    @Test
    public void completeShowsTheRunUploadsItAndReturnsToMain() {
        api.answer("addGameRecord", "{\"code\":1,\"msg\":\"saved\"}");
        CompleteEntity run = new CompleteEntity();
        run.setTotalSec(125);
        run.setDistance(2.5f);
        run.setKcal(120);
        run.setSpeed(8f);
        run.setFrequency(160);
        run.setMode(2);
        Application app = RuntimeEnvironment.getApplication();
        new ActivityEntrance(app).toCompleteActivity(run);
        CompleteActivity complete = Robolectric.buildActivity(CompleteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("00:02:05", Music.text(complete, R.id.time_text));
        assertEquals("8.0km/h", Music.text(complete, R.id.speed_text));
        assertEquals("2.50km", Music.text(complete, R.id.distance_text));
        assertEquals("120kcal", Music.text(complete, R.id.cal_text));
        assertEquals("160spm", Music.text(complete, R.id.fre_text));
        assertTrue(idleUntil(() -> api.last("addGameRecord") != null));
        Map<String, String> upload = api.last("addGameRecord");
        assertEquals("1", upload.get("userid"));
        assertEquals("125000", upload.get("duration"));
        assertEquals("2.50", upload.get("kilometer"));
        assertEquals("120", upload.get("calorie"));
        assertEquals("8.0", upload.get("speed"));
        assertEquals("160", upload.get("bpm"));
        assertEquals("practice", upload.get("mode"));

        complete.findViewById(R.id.post_layout).performClick();
        assertTrue(complete.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheScreenshotOrTheLinkToWeChat() {
        // the screenshot of the complete screen to a chat
        Application app = RuntimeEnvironment.getApplication();
        new ActivityEntrance(app).toCompleteActivity(new CompleteEntity());
        CompleteActivity complete = Robolectric.buildActivity(CompleteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        complete.findViewById(R.id.title_right_btn).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.wx_layout).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(1, weChatAnswers());
        // the app's link from the settings screen to moments
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.post_btn).performClick();
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.circle_layout).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(2, weChatAnswers());
    }

    /** The WeChat SDK's answers to sendReq: with no WeChat app here, each is a refusal. */
    private static int weChatAnswers() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            n += item.msg.startsWith("sendReq failed") ? 1 : 0;
        }
        return n;
    }
}
