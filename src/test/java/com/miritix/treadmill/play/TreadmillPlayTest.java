/*
 * Runs the play screens against a simulated Treadmill that connects through the broadcasts of
 * DeviceService. The FakeApi serves the song lists, and ShadowMediaPlayer serves two 200 s songs
 * at 120 bpm. Intents from the screens to the service are recorded in sent, and the service's
 * answers in heard. Time moves by stepping the main looper in 16 ms frames with seconds().
 * waitFor() also sleeps in real time so that HTTP and timer threads can finish. The tests cover
 * the start countdown, speed and cadence driving the playback rate, completion sending STOP,
 * training steps sending SEND_SPEED, and a pause pressed on the treadmill.
 */
package com.miritix.treadmill.play;

import static com.miritix.treadmill.FakeApi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.CompleteActivity;
import com.miritix.treadmill.activity.EntertainmentPlayActivity;
import com.miritix.treadmill.activity.EntertainmentSettingActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.activity.PauseActivity;
import com.miritix.treadmill.activity.TrainPlayActivity;
import com.miritix.treadmill.music.MusicTest.RateShadow;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.service.DeviceService;

import antistatic.spinnerwheel.AbstractWheel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import treadmill.Treadmill;

/** The play screens with a treadmill connected: start, countdown, live data, steps, pause, continue, stop. */
@RunWith(RobolectricTestRunner.class)
// the app's own System.currentTimeMillis() follows the looper's clock
@Config(shadows = RateShadow.class, instrumentedPackages = "com.miritix.treadmill")
public class TreadmillPlayTest {
    private Application app;
    private FakeApi api;
    private Treadmill treadmill;
    /**
     * Every MediaPlayer the app creates is collected here through the create listener, so
     * playing() can find the started one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** What the screens told the treadmill, and what it answered. */
    private final List<Intent> sent = new ArrayList<>(), heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // IS_CONNECT is static, so it is reset to make the assert at the end of setUp prove this
        // test's own connection.
        AppConstant.IS_CONNECT = false;
        app = RuntimeEnvironment.getApplication();
        api = new FakeApi();
        api.answer("getMusic", "{\"code\":1,\"data\":[" + song(1) + "," + song(2) + "]}");
        // isFavor answers with code 2 for every song.
        api.answer("isFavor", "{\"code\":2}");
        // the mobile-data switch is on
        new AppConfig(app).saveOn(true);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // frames (the rotating cover) come as the clock moves instead of moving it
        ShadowChoreographer.setPaused(true);
        treadmill = new Treadmill();
        // The service is created before the CONNECT broadcast so that it is there to receive it.
        Robolectric.buildService(DeviceService.class).create();
        listen(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST, sent);
        listen(DeviceConstant.DEVICE_SERVICE_BOARDCAST, heard);
        app.sendBroadcast(new Intent(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST).putExtra("command", DeviceConstant.CONNECT)
                .putExtra("extra", Treadmill.ADDRESS));
        // One frame delivers the queued broadcasts, and the connection is then complete.
        seconds(0);
        assertTrue(AppConstant.IS_CONNECT);
    }

    @After
    public void tearDown() {
        // Stops this test's FakeApi so that the next test starts with a new one.
        api.stop();
    }

    @Test
    public void entertainmentCountsDownThenFollowsTheTreadmill() {
        ActivityController<EntertainmentPlayActivity> play = start(R.id.entertainment_layout, EntertainmentPlayActivity.class);
        Activity a = play.get();
        Dialog ready = ShadowDialog.getLatestDialog();
        // The ready dialog counts down 3, 2, ... one digit per second, and no songs are fetched
        // until it closes at about 3 s.
        seconds(0.1);
        assertEquals("3", text(ready.getWindow().getDecorView(), R.id.num_text));
        seconds(1);
        assertEquals("2", text(ready.getWindow().getDecorView(), R.id.num_text));
        assertNull(api.last("getMusic"));
        seconds(2);
        assertFalse(ready.isShowing());
        assertTrue(waitFor(() -> playing() != null));
        // An entertainment run asks getMusic with min 20.
        assertEquals("20", api.last("getMusic").get("min"));

        seconds(1);
        assertEquals("1.0km/h", text(a, R.id.speed_text));
        assertEquals("106", text(a, R.id.bpm_text));
        // No playback rate has been set yet, and rate() reads 1 when no PlaybackParams were
        // recorded.
        assertEquals(1f, rate(), 0f);
        // Four adds and one sub make three net steps, and 1.0 + 3 × 0.5 gives the 2.5 km/h checked
        // next.
        for (int id : new int[]{R.id.iv_add, R.id.iv_add, R.id.iv_add, R.id.iv_add, R.id.iv_sub}) {
            a.findViewById(id).performClick();
        }
        seconds(1);
        assertEquals("2.5km/h", text(a, R.id.speed_text));
        // cadence 115 on a song of 120 bpm
        assertEquals(0.96f, rate(), 0f);

        // The lock hides the speed buttons, and a second click shows them again.
        a.findViewById(R.id.iv_lock).performClick();
        seconds(1);
        assertEquals(View.GONE, a.findViewById(R.id.iv_add).getVisibility());
        a.findViewById(R.id.iv_lock).performClick();
        seconds(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_add).getVisibility());

        a.findViewById(R.id.pause_img).performClick();
        seconds(0);
        assertEquals(PauseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening the pause screen also stops the song.
        assertNull(playing());
    }

    @Test
    public void completeStopsTheTreadmill() {
        ActivityController<EntertainmentPlayActivity> play = start(R.id.entertainment_layout, EntertainmentPlayActivity.class);
        seconds(3);
        assertTrue(waitFor(() -> playing() != null));
        // the chosen five songs
        for (int i = 0; i < 5; i++) {
            // The taps are 2 s apart, and the fifth one ends the run and starts the complete
            // screen.
            seconds(2);
            play.get().findViewById(R.id.next_img).performClick();
        }
        Intent complete = shadowOf(play.get()).getNextStartedActivity();
        assertTrue(play.get().isFinishing());
        play.pause();
        // The complete screen, built from the intent that the play screen started, sends STOP. The
        // treadmill's answer stays STOP 2 s later.
        Robolectric.buildActivity(CompleteActivity.class, complete).setup();
        seconds(0.1);
        assertEquals(DeviceConstant.STOP, last(sent));
        assertEquals(DeviceConstant.STOP, last(heard));
        seconds(2);
        assertEquals(DeviceConstant.STOP, last(heard));
    }

    @Test
    public void trainingSendsEachStepsSpeedAndContinuesOnceTheBeltStands() {
        ActivityController<TrainPlayActivity> play = start(R.id.train_layout, TrainPlayActivity.class);
        seconds(3);
        assertTrue(waitFor(() -> playing() != null));
        seconds(1);
        // the free plan's 130 bpm steps run at 6.7 km/h
        assertEquals("6.7km/h", text(play.get(), R.id.speed_text));
        assertEquals("130", text(play.get(), R.id.bpm_text));
        assertEquals(1, count(DeviceConstant.SEND_SPEED));
        // the next 15 s step (the plan's timer runs on the wall clock)
        assertTrue(waitFor(() -> count(DeviceConstant.SEND_SPEED) == 2, 3000));

        // the runner pauses on the treadmill
        treadmill.pressPause();
        seconds(0);
        Intent pause = shadowOf(play.get()).getNextStartedActivity();
        assertEquals(PauseActivity.class.getName(), pause.getComponent().getClassName());
        play.pause();
        PauseActivity screen = Robolectric.buildActivity(PauseActivity.class, pause).setup().get();
        seconds(1);
        // The first press, one second after the pause, is refused with tip10 and the screen stays
        // open. A press a second later closes it.
        screen.findViewById(R.id.post_btn).performClick();
        assertEquals(app.getString(R.string.tip10), ShadowToast.getTextOfLatestToast());
        seconds(1);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.post_btn).performClick();
        seconds(1);
        assertTrue(screen.isFinishing());
        // The treadmill is back to sending live DATA when the play screen resumes.
        assertEquals(DeviceConstant.DATA, last(heard));
        play.resume();
        assertTrue(waitFor(() -> playing() != null));
    }

    /** From the main screen's tile through the setting screen's start button to the play screen. */
    private <T extends Activity> ActivityController<T> start(int tile, Class<T> cls) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(tile).performClick();
        // Main is paused before the setting screen is built from the intent it started.
        main.pause();
        EntertainmentSettingActivity setting = Robolectric.buildActivity(EntertainmentSettingActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        if (tile == R.id.train_layout) {
            // the free plan: 130 to 130 bpm, 15 s steps
            setting.findViewById(R.id.pro_layout4).performClick();
            pick(setting, R.id.lowest_bpm_layout, 10);
            pick(setting, R.id.highest_bpm_layout, 0);
            pick(setting, R.id.highest_bpm_layout2, 3);
        }
        setting.findViewById(R.id.post_btn).performClick();
        // With the treadmill connected, the start button goes straight on to the play screen, and
        // no dialog is pressed.
        assertTrue(setting.isFinishing());
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    private static void pick(Activity setting, int layout, int item) {
        setting.findViewById(layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AbstractWheel) dialog.findViewById(R.id.wheel_view)).setCurrentItem(item);
        dialog.findViewById(R.id.post_text).performClick();
    }

    private String song(int n) {
        String link = MHttpUrl.HOST_NAME + "/song" + n + ".mp3";
        // Registers the link with 200 s of media and no preparation delay, so a player can prepare
        // it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(200000, 0));
        return "{\"song_id\":" + n + ",\"song_title\":\"Song" + n + "\",\"song_author\":\"Singer\",\"song_link\":\""
                + link + "\",\"song_duration\":200,\"song_bpm\":120}";
    }

    /**
     * Returns the first collected player in STARTED state, or null when none plays.
     */
    private MediaPlayer playing() {
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
                return p;
            }
        }
        return null;
    }

    private float rate() {
        // RateShadow keeps the last PlaybackParams set on the player; null means normal speed.
        PlaybackParams params = ((RateShadow) Shadow.extract(playing())).params;
        return params == null ? 1f : params.getSpeed();
    }

    private void listen(String action, List<Intent> into) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, new IntentFilter(action));
    }

    private static int last(List<Intent> intents) {
        // Reads the command of the newest intent, or -1 when it has none; the list must not be
        // empty.
        return intents.get(intents.size() - 1).getIntExtra("command", -1);
    }

    private int count(int command) {
        int n = 0;
        for (Intent intent : sent) {
            n += intent.getIntExtra("command", -1) == command ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper frame by frame for that long (a frame when 0). */
    private static void seconds(double seconds) {
        // 1000 / 16 = 62.5 frames per second, and <= adds one frame, so seconds(0) runs one frame
        // and seconds(1) runs 63 frames, 1008 ms.
        for (int i = 0; i <= seconds * 62.5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static boolean waitFor(BooleanSupplier cond) {
        return waitFor(cond, 500);
    }

    /** Runs the main looper frame by frame while worker threads (HTTP, the plan's timer) work, until cond holds. */
    private static boolean waitFor(BooleanSupplier cond, int frames) {
        // Each round runs one frame and then sleeps 10 ms of real time. An interrupt gives up with
        // false.
        for (int i = 0; i < frames && !cond.getAsBoolean(); i++) {
            seconds(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // Checks once more, so a condition that became true during the last round still counts.
        return cond.getAsBoolean();
    }
}
