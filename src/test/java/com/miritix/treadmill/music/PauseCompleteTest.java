/*
 * Tests of the pause, complete and share screens. The play screen is driven through its
 * ActivityController, so the test can pause and resume it as Android does when the pause screen
 * covers it and when a result comes back. DATA lists the five run-data views in the order text
 * joins them. complete starts CompleteActivity through ActivityEntrance and builds it from the
 * intent that call started.
 */
package com.miritix.treadmill.music;

import static com.miritix.treadmill.FakeApi.text;
import static com.miritix.treadmill.FakeApi.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;

import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.*;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.miritix.treadmill.pub.util.ActivityEntrance;

import java.util.Map;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class PauseCompleteTest extends MusicTest {
    /**
     * Time, speed, distance, calories and cadence, in the order the expected strings give them.
     */
    private static final int[] DATA = {R.id.time_text, R.id.speed_text, R.id.distance_text, R.id.cal_text, R.id.fre_text};

    @Test
    public void pauseShowsRunDataContinuesTheSongAndLongPressStops() {
        wifi();
        api.answer("getMusic", songs(song(1, 180, 120), song(2, 200, 120), song(3, 100, 120)));
        ActivityController<EntertainmentPlayActivity> play = open(EntertainmentPlayActivity.class,
                bundle("musicType", "0", "progress", "5"));
        assertTrue(idleUntil(() -> playing() == 1));
        // 3725 s = 3600 + 120 + 5, which shows as 01:02:05. 1.234 km shows with two decimals as
        // 1.23km.
        treadmill(3725, 1.234f, 88, 6.5f, 150);

        click(play.get(), R.id.pause_img);
        // Pausing stops the song, so no player is left started.
        assertEquals(0, playing());
        ActivityController<PauseActivity> pause = open(play.get(), PauseActivity.class);
        // The play screen is paused by hand because the pause screen is now on top.
        play.pause();
        assertEquals("01:02:05 6.5km/h 1.23km 88kcal 150spm", text(pause.get(), DATA));

        // continue: the pause screen closes and the same song goes on, the next one still preloaded
        click(pause.get(), R.id.post_btn);
        assertTrue(pause.get().isFinishing());
        // Resuming and running the looper starts song 1 again, with song 2 still preloaded.
        play.resume();
        idle(0);
        assertSongs(1, 2);
        // Song 1's full 180 s passes, and song 2 follows.
        idle(180_000);
        assertEquals(2, playing());
        assertEquals("Title2", text(play.get(), R.id.name_text));

        // long press on stop: the complete screen, and the play screen closes on the result
        click(play.get(), R.id.pause_img);
        pause = open(play.get(), PauseActivity.class);
        // A long press on stop finishes the pause screen and starts the complete screen.
        pause.get().findViewById(R.id.stop_btn).performLongClick();
        assertTrue(pause.get().isFinishing());
        started(pause.get(), CompleteActivity.class);
        play.pause();
        // The pause screen's result comes back to the play screen as RESULT_OK.
        shadowOf(play.get()).receiveResult(pause.get().getIntent(), Activity.RESULT_OK, null);
        play.resume().pause();// Android resumes the closing screen before it goes
        idle(0);
        assertTrue(play.get().isFinishing());
    }

    private static CompleteActivity complete(CompleteEntity run) {
        Application app = RuntimeEnvironment.getApplication();
        new ActivityEntrance(app).toCompleteActivity(run);
        // The screen is built from the intent ActivityEntrance started, so it gets the run as
        // ActivityEntrance passes it.
        return Robolectric.buildActivity(CompleteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void completeShowsTheRunUploadsItAndReturnsToMain() {
        CompleteEntity run = new CompleteEntity();
        run.setTotalSec(125);
        run.setDistance(2.5f);
        run.setKcal(120);
        run.setSpeed(8f);
        run.setFrequency(160);
        run.setMode(2);
        CompleteActivity complete = complete(run);
        // 125 s shows as 00:02:05, and 2.5 km with two decimals as 2.50km.
        assertEquals("00:02:05 8.0km/h 2.50km 120kcal 160spm", text(complete, DATA));
        assertTrue(idleUntil(() -> api.last("addGameRecord") != null));
        Map<String, String> upload = api.last("addGameRecord");
        String[] fields = {"userid", "duration", "kilometer", "calorie", "speed", "bpm", "mode"};
        // The upload carries duration in ms (125 × 1000), distance with two decimals, and mode 2
        // as "practice".
        String[] values = {"1", "125000", "2.50", "120", "8.0", "160", "practice"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], values[i], upload.get(fields[i]));
        }

        click(complete, R.id.post_layout);
        // Tapping the bottom button closes the screen and starts MainActivity.
        assertTrue(complete.isFinishing());
        started(complete, MainActivity.class);
    }

    @Test
    public void shareSendsTheScreenshotOrTheLinkToWeChat() {
        // the screenshot of the complete screen to a chat
        complete(new CompleteEntity()).findViewById(R.id.title_right_btn).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The chat choice closes the sheet, and the share attempt is logged as one refused
        // sendReq.
        sheet.findViewById(R.id.wx_layout).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(1, weChatAnswers());
        // the app's link from the settings screen to moments
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.post_btn).performClick();
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.circle_layout).performClick();
        assertFalse(sheet.isShowing());
        // The log keeps earlier entries, so after the second share the count is 2.
        assertEquals(2, weChatAnswers());
    }

    /** The WeChat SDK's answers to sendReq: with no WeChat app here, each is a refusal. */
    private static long weChatAnswers() {
        // Counts only the entries under the SDK's log tag that start with "sendReq failed".
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().filter(i -> i.msg.startsWith("sendReq failed")).count();
    }
}
