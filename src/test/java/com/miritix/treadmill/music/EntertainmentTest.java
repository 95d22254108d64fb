/*
 * Tests of the entertainment setting and play screens, run against MusicTest's FakeApi and media
 * player shadows. Each test queues server answers with api.answer, opens a screen with a bundle or
 * from the intent started before it, and clicks views. It moves the main looper clock with idle
 * and then checks which song plays or is preloaded, the texts shown, the requests sent, and the
 * next screen started.
 */
package com.miritix.treadmill.music;

import static com.miritix.treadmill.FakeApi.text;
import static com.miritix.treadmill.FakeApi.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.*;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class EntertainmentTest extends MusicTest {

    @Test
    public void settingShowsFavouritesAndPromptsWithoutTreadmill() {
        // Two favourites lasting 150 + 200 = 350 s, which is 5.8 minutes; the line below shows
        // them as "About 5 min".
        api.answer("myFavor", favourites(song(1, 150, 120), song(2, 200, 120)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.entertainment_layout);
        EntertainmentSettingActivity setting = open(main, EntertainmentSettingActivity.class).get();
        assertTrue(idleUntil(() -> text(setting, R.id.backup_num_text).equals("About 5 min 2 music tracks")));
        click(setting, R.id.pro_layout3);
        // Choosing the third option leaves the progress bar at 60.
        assertEquals(60, ((ProgressBar) setting.findViewById(R.id.progressbar)).getProgress());
        click(setting, R.id.switch_img);
        click(setting, R.id.post_btn);
        // With the switch toggled, start brings up a prompt instead of opening the player.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        click(setting, R.id.post_btn);
        // The second tap shows the same dialog object again, so prompt is reused. Its neutral
        // button leads to the device manager.
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        started(setting, DeviceManagerActivity.class);
        // favourites, local songs, then start again: each goes on to play with its music type
        int[] rows = {R.id.backup_layout, R.id.local_layout, R.id.post_btn};
        // Rows are indexed by type - 1, so favourites, local songs and start give musicType 1, 2
        // and 0 (type % 3).
        for (int type = 1; type <= 3; type++) {
            setting.findViewById(rows[type - 1]).performClick();
            press(prompt, AlertDialog.BUTTON_POSITIVE);
            Bundle play = started(setting, EntertainmentPlayActivity.class).getBundleExtra("bundle");
            assertEquals(type % 3, play.getInt("musicType"));
            assertEquals(15, play.getInt("progress"));
            assertFalse(play.getBoolean("isSetRate"));
        }
        // After starting the player, the setting screen closes.
        assertTrue(setting.isFinishing());
    }

    @Test
    public void beforeAnySongNextAndFavouriteWait() {
        // on mobile data with the data switch off no song is fetched
        EntertainmentPlayActivity play = open(EntertainmentPlayActivity.class, bundle("musicType", "0", "progress", "5")).get();
        idle(2000);// next ignores a tap within 2 s of the clock's start
        // The taps come before any song is loaded, so neither sends a favourite request and the
        // screen stays open.
        click(play, R.id.next_img);
        click(play, R.id.backup_img);
        assertNull(api.last("musicFavorSet"));
        assertFalse(play.isFinishing());
    }

    @Test
    public void playsSongsBackToBackThenCompletes() {
        // On Wi-Fi, songs are fetched whether or not the data switch is on.
        wifi();
        api.answer("getMusic", songs(song(1, 180, 120), song(2, 200, 120), song(3, 100, 120)));
        // isFavor code 2 makes the favourite button show for song 1.
        api.answer("isFavor", "{\"code\":2}");
        api.answer("musicFavorSet", "{\"code\":1,\"msg\":\"added\"}");
        EntertainmentSettingActivity setting = open(EntertainmentSettingActivity.class, bundle("businessType", "1")).get();
        click(setting, R.id.post_btn);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        EntertainmentPlayActivity play = open(setting, EntertainmentPlayActivity.class).get();
        // Song 1 plays once it is prepared and the favourite check has come back.
        assertTrue(idleUntil(() -> playing() == 1 && shown(play, R.id.backup_img)));
        assertEquals("20", api.last("getMusic").get("min"));
        assertEquals("Title1 Singer1", text(play, R.id.name_text, R.id.singer_text));
        // The current song's cover link is saved in the screen's preferences under
        // entertainment_img.
        assertEquals(MHttpUrl.HOST_NAME + "/cover1.png", play.getSharedPreferences(EntertainmentPlayActivity.ENTERTAINMENT_MODE, 0)
                .getString("entertainment_img", null));
        assertSongs(1, 2);

        api.answer("isFavor", "{\"code\":1}");
        click(play, R.id.backup_img);
        assertTrue(idleUntil(() -> shown(play, R.id.backuped_layout)));
        // The favourite request sends type 1, and the screen swaps the button for the favourited
        // layout.
        assertEquals("1", api.last("musicFavorSet").get("type"));
        assertFalse(shown(play, R.id.backup_img));

        // Song 1 lasts 180 s, so after that time song 2 plays and song 3 is preloaded.
        idle(180_000);
        assertSongs(2, 3);
        assertEquals("Title2", text(play, R.id.name_text));
        // next, then songs 1 and 2 again: the fifth song's end opens the complete screen
        for (int n : new int[]{3, 1, 2}) {
            // Waiting 3 s before each tap keeps next clear of the 2 s window in which taps are
            // ignored.
            idle(3000);
            click(play, R.id.next_img);
            // After song 3, the list of three starts over at song 1.
            assertEquals(n, playing());
            assertEquals("Title" + n, text(play, R.id.name_text));
        }
        assertNull(shadowOf(play).getNextStartedActivity());
        // The fifth song, song 2, lasts 200 s; its end opens the complete screen.
        idle(200_000);
        started(play, CompleteActivity.class);
        assertTrue(play.isFinishing());
    }

    @Test
    public void songsComeOnMobileDataOnlyWithTheDataSwitchOn() {
        api.answer("myFavor", favourites(song(1, 180, 120)));
        Bundle favouritesPlay = bundle("musicType", "1", "progress", "5");
        open(EntertainmentPlayActivity.class, favouritesPlay);
        // Without the data switch, nothing is fetched on mobile data and no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        new AppConfig(RuntimeEnvironment.getApplication()).saveOn(true);
        open(EntertainmentPlayActivity.class, favouritesPlay);
        assertTrue(idleUntil(() -> playing() == 1));
        // With the switch on, favourites are requested for user 1 and song 1 plays.
        assertEquals("1", api.last("myFavor").get("user_id"));
    }

    @Test
    public void rateFollowsTheCadenceWithinItsLimits() {
        wifi();
        api.answer("getMusic", songs(song(1, 60, 200), song(2, 600, 240)));
        open(EntertainmentPlayActivity.class, bundle("musicType", "0", "progress", "5"));
        assertTrue(idleUntil(() -> playing() == 1));
        // steps per minute against the song's 200 bpm, 1.3 s apart
        int[] cadence = {300, 300, 301, 420, 120, 100, 300};
        float[] rate = {1f, 1f, 1f, 2f, 0.8f, 1f, 1.5f};
        for (int i = 0; i < cadence.length; i++) {
            treadmill(0, 0, 0, 0, cadence[i]);
            idle(1300);
            assertEquals("sample " + i, rate[i], rate(), 0.001f);
        }
        // the next song, at the same cadence, is rated for its own 240 bpm
        idle(60_000);
        assertEquals(2, playing());
        treadmill(0, 0, 0, 0, 300);
        // 300 steps per minute over song 2's 240 bpm gives a rate of 1.25.
        assertEquals(1.25f, rate(), 0.001f);
    }
}
