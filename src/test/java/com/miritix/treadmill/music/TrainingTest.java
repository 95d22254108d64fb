/*
 * Tests the training flow: the setting screen's plans and BPM wheels, and the bundle it hands to
 * TrainPlayActivity. It then checks the play screen's plan steps and its finish timer. Each step's
 * BPM sets the playback rate against the song's BPM, and the finish timer ends the run with
 * CompleteActivity. A test also checks that an OK result from the pause screen closes the run. The
 * speeds per cadence are read through reflection on the private getSpeed. Timers tick in real
 * time, so fire() reads the private listener and calls it directly instead of waiting.
 */
package com.miritix.treadmill.music;

import static com.miritix.treadmill.FakeApi.text;
import static com.miritix.treadmill.FakeApi.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.*;
import com.miritix.treadmill.pub.entity.*;
import com.miritix.treadmill.pub.util.MTimer;

import antistatic.spinnerwheel.AbstractWheel;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class TrainingTest extends MusicTest {

    /**
     * Opens the setting screen from the main screen's training tile.
     */
    private static EntertainmentSettingActivity setting() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.train_layout);
        return open(main, EntertainmentSettingActivity.class).get();
    }

    /** Opens a wheel dialog of the setting screen, turns the wheel to item and confirms. */
    private static void pick(EntertainmentSettingActivity setting, int row, int item) {
        setting.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AbstractWheel) dialog.findViewById(R.id.wheel_view)).setCurrentItem(item);
        dialog.findViewById(R.id.post_text).performClick();
        assertFalse(dialog.isShowing());
    }

    /** What the timer does when its time is up, without waiting for it (it ticks in real time). */
    private static void fire(MTimer timer) throws Exception {
        // The timer is cancelled first, so its own ticking cannot call the listener a second time.
        MTimer.CountdownFinishListener listener = field(timer, "countdownFinishListener");
        timer.cancel();
        listener.onCountdownFinish();
    }

    @Test
    public void settingOffersFourPlansAndRefusesHighestBelowLowest() {
        EntertainmentSettingActivity setting = setting();
        // Plan 5 is never offered. The free part shows only while plan 4 is chosen, and choosing
        // plan 2 hides it again.
        assertFalse(shown(setting, R.id.pro_layout5));
        assertFalse(shown(setting, R.id.free_layout));
        click(setting, R.id.pro_layout4);
        assertTrue(shown(setting, R.id.free_layout));
        assertEquals(100, ((ProgressBar) setting.findViewById(R.id.progressbar)).getProgress());
        click(setting, R.id.pro_layout2);
        assertFalse(shown(setting, R.id.free_layout));
        click(setting, R.id.pro_layout4);

        // Item 0 of the highest wheel is 130, which lies below the lowest value set at that
        // moment, so the start button only toasts and no confirm dialog opens.
        pick(setting, R.id.highest_bpm_layout, 0);
        assertEquals("130", text(setting, R.id.highest_bpm_text));
        click(setting, R.id.post_btn);
        assertEquals("The highest BPM must not be lower than the lowest BPM", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Item 1 of the lowest wheel is 70, and 70 ≤ 130 is accepted. Item 3 of the second wheel
        // reads Limit and is sent on as bpmType 4.
        pick(setting, R.id.lowest_bpm_layout, 1);
        assertEquals("70", text(setting, R.id.lowest_bpm_text));
        pick(setting, R.id.highest_bpm_layout2, 3);
        assertEquals("Limit", text(setting, R.id.highest_bpm_text2));
        click(setting, R.id.post_btn);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The play screen receives the plan and the BPM limits as ints inside the "bundle" extra.
        Bundle play = started(setting, TrainPlayActivity.class).getBundleExtra("bundle");
        assertEquals("4 70 130 4", play.getInt("trainType") + " " + play.getInt("lowestBpm") + " " + play.getInt("highestBpm")
                + " " + play.getInt("bpmType"));
    }

    @Test
    public void planStepsSetTheRateAndTheRunEndsAfterThirtyMinutes() throws Exception {
        wifi();
        api.answer("getMusic", songs(song(1, 180, 100), song(2, 200, 100)));
        EntertainmentSettingActivity setting = setting();
        // The start button is pressed with the screen's defaults, and the play screen then builds
        // plan 1.
        click(setting, R.id.post_btn);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ActivityController<TrainPlayActivity> play = open(setting, TrainPlayActivity.class);
        assertTrue(idleUntil(() -> playing() == 1));
        // A training run asks getMusic with min 30.
        assertEquals("30", api.last("getMusic").get("min"));
        // The BPM view's list grows by one entry per step, which lets the loop check the step
        // number.
        List<BPMEntity> drawn = field(field(play.get(), "bpmView"), "list");
        // plan 1: 130 bpm for 2 minutes, again, then 140 bpm; a song of 100 bpm plays at 1.3, then 1.4
        int[] bpm = {130, 130, 140};
        for (int step = 0; step < 3; step++) {
            assertEquals(step + 1, drawn.size());
            assertEquals(bpm[step] + " 120 " + bpm[step], drawn.get(step).getBpm() + " " + drawn.get(step).getSec() + " "
                    + text(play.get(), R.id.bpm_text));
            // The rate is the step's BPM over the song's 100 BPM: 130 / 100 = 1.3 and 140 / 100 =
            // 1.4.
            assertEquals(bpm[step] / 100f, rate(), 0.001f);
            MTimer next = field(play.get(), "bpmTimer");
            // Each step timer waits 120 000 ms, the same 120 s that the drawn entry shows.
            assertEquals(120_000L, (long) field(next, "delay"));
            fire(next);
        }
        MTimer finish = field(play.get(), "finishTimer");
        // The finish timer is set to 30 × 60 000 = 1 800 000 ms, matching min 30.
        assertEquals(30 * 60_000L, (long) field(finish, "delay"));
        fire(finish);
        assertTrue(play.get().isFinishing());
        CompleteEntity run = (CompleteEntity) started(play.get(), CompleteActivity.class).getBundleExtra("bundle").getSerializable("entity");
        // A training run is reported as mode 2.
        assertEquals(2, run.getMode());
        play.destroy();
    }

    @Test
    public void beforeAnySongNextAndFavouriteWaitAndTheResultClosesTheScreen() {
        // on mobile data with the data switch off no song is fetched
        ActivityController<TrainPlayActivity> play = open(TrainPlayActivity.class, bundle("trainType", "1"));
        idle(2000);// next ignores a tap within 2 s of the clock's start
        click(play.get(), R.id.next_img);
        click(play.get(), R.id.backup_img);
        // No song was loaded, so the favourite tap sends no musicFavorSet request.
        assertNull(api.last("musicFavorSet"));
        // the run is stopped from the pause screen
        click(play.get(), R.id.pause_img);
        Intent pause = started(play.get(), PauseActivity.class);
        // The play screen is paused while the pause screen is on top and is given RESULT_OK from
        // it. It then resumes and pauses once more, after which it must be finishing.
        play.pause();
        shadowOf(play.get()).receiveResult(pause, Activity.RESULT_OK, null);
        play.resume().pause();
        assertTrue(play.get().isFinishing());
        play.destroy();
    }

    @Test
    public void plansAndSpeedsFollowTheCadence() throws Exception {
        TrainPlayActivity play = open(TrainPlayActivity.class,
                bundle("trainType", "4", "lowestBpm", "110", "highestBpm", "160", "bpmType", "1")).get();
        // getSpeed is private, so it is made accessible and called through reflection.
        Method getSpeed = TrainPlayActivity.class.getDeclaredMethod("getSpeed", int.class);
        getSpeed.setAccessible(true);
        // each band of 10-20 bpm adds about 1 km/h
        int[] bpms = {0, 60, 100, 110, 130, 160, 200, 210};
        // For example, 100 bpm gives 4.857 km/h and 110 gives 5.333, about 0.48 km/h for those 10
        // bpm, and 130 gives 6.727.
        float[] speeds = {1, 2.333f, 4.857f, 5.333f, 6.727f, 8.9f, 12.15f, 12};
        for (int i = 0; i < bpms.length; i++) {
            assertEquals("bpm " + bpms[i], speeds[i], (float) getSpeed.invoke(play, bpms[i]), 0.001f);
        }
        // the free plan: 90 s at the lowest bpm, 30 s at the highest, with their speeds, and no end
        List<BPMEntity> steps = field(play, "bpmList");
        // The first free step lasts 90 s at the lowest bpm of 110, and its speed is getSpeed(110)
        // = 5.333.
        assertEquals(90, steps.get(0).getSec());
        assertEquals(5.333f, steps.get(0).getSpeed(), 0.001f);
        assertEquals(30, steps.get(1).getSec());
        // The free plan has no finish timer, so the run never ends by itself.
        assertNull(field(play, "finishTimer"));
        // plans 1-3 carry their own speeds (5 km/h at 130 bpm, 12 km/h at 200) and last the whole run
        for (int plan = 1; plan <= 3; plan++) {
            TrainPlayActivity p = open(TrainPlayActivity.class, bundle("trainType", "" + plan)).get();
            int sec = 0;
            for (BPMEntity step : (List<BPMEntity>) field(p, "bpmList")) {
                // Each step's speed is bpm / 10 − 8: 130 gives 5 and 200 gives 12.
                assertEquals(step.getBpm() / 10f - 8, step.getSpeed(), 0.001f);
                sec += step.getSec();
            }
            MTimer finish = field(p, "finishTimer");
            // The steps add up to at least the finish delay, so the plan never runs out before the
            // run ends.
            assertTrue(sec * 1000L >= (long) field(finish, "delay"));
            // The finish timer ticks in real time, so it is cancelled before the next plan opens.
            finish.cancel();
        }
    }
}
