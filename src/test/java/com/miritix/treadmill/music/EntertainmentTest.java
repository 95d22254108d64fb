package com.miritix.treadmill.music;

import static com.miritix.treadmill.FakeApi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.CompleteActivity;
import com.miritix.treadmill.activity.DeviceManagerActivity;
import com.miritix.treadmill.activity.EntertainmentPlayActivity;
import com.miritix.treadmill.activity.EntertainmentSettingActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EntertainmentTest {
    private FakeApi api;
    private Music music;

    @Before
    public void setUp() throws Exception {
        api = new FakeApi();
        music = new Music();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void settingShowsFavouritesAndPromptsWithoutTreadmill() {
        api.answer("myFavor", "{\"code\":1,\"data\":{\"favor_list\":[" + Music.song(1, 150, 120) + "," + Music.song(2, 200, 120) + "]}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.entertainment_layout).performClick();
        EntertainmentSettingActivity setting = Music.open(main, EntertainmentSettingActivity.class).get();
        assertTrue(idleUntil(() -> !Music.text(setting, R.id.backup_num_text).isEmpty()));
        assertEquals("About 5 min 2 music tracks", Music.text(setting, R.id.backup_num_text));
        setting.findViewById(R.id.pro_layout3).performClick();
        assertEquals(60, ((ProgressBar) setting.findViewById(R.id.progressbar)).getProgress());
        setting.findViewById(R.id.switch_img).performClick();
        setting.findViewById(R.id.post_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        Music.press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        setting.findViewById(R.id.post_btn).performClick();
        Music.press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(DeviceManagerActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // favourites, local songs, then start again: each goes on to play with its music type
        int[] rows = {R.id.backup_layout, R.id.local_layout, R.id.post_btn};
        for (int type = 1; type <= 3; type++) {
            setting.findViewById(rows[type - 1]).performClick();
            Music.press(prompt, AlertDialog.BUTTON_POSITIVE);
            Bundle play = shadowOf(setting).getNextStartedActivity().getBundleExtra("bundle");
            assertEquals(type % 3, play.getInt("musicType"));
            assertEquals(15, play.getInt("progress"));
            assertFalse(play.getBoolean("isSetRate"));
        }
        assertTrue(setting.isFinishing());
    }

    @Test
    public void playsSongsBackToBackThenCompletes() {
        Music.network(ConnectivityManager.TYPE_WIFI);
        api.answer("getMusic", "{\"code\":1,\"data\":[" + Music.song(1, 180, 120) + "," + Music.song(2, 200, 120) + "," + Music.song(3, 100, 120) + "]}");
        api.answer("isFavor", "{\"code\":2}");
        api.answer("musicFavorSet", "{\"code\":1,\"msg\":\"added\"}");
        EntertainmentSettingActivity setting = Robolectric.buildActivity(EntertainmentSettingActivity.class,
                new Intent().putExtra("bundle", bundle(1))).setup().get();
        setting.findViewById(R.id.post_btn).performClick();
        Music.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        EntertainmentPlayActivity play = Music.open(setting, EntertainmentPlayActivity.class).get();
        assertTrue(idleUntil(() -> music.playing() == 1 && play.findViewById(R.id.backup_img).isShown()));
        assertEquals("20", api.last("getMusic").get("min"));
        assertEquals("Title1", Music.text(play, R.id.name_text));
        assertEquals("Singer1", Music.text(play, R.id.singer_text));
        assertEquals(api.last("isFavor").get("song_id"), "1");
        assertEquals(MHttpUrl.HOST_NAME + "/cover1.png", play.getSharedPreferences(EntertainmentPlayActivity.ENTERTAINMENT_MODE, 0)
                .getString("entertainment_img", null));
        assertEquals(2, music.preloaded());

        api.answer("isFavor", "{\"code\":1}");
        play.findViewById(R.id.backup_img).performClick();
        assertTrue(idleUntil(() -> play.findViewById(R.id.backuped_layout).isShown()));
        assertEquals("1", api.last("musicFavorSet").get("type"));
        assertFalse(play.findViewById(R.id.backup_img).isShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(2, music.playing());
        assertEquals("Title2", Music.text(play, R.id.name_text));
        assertEquals(3, music.preloaded());
        // next, then songs 1 and 2 again (the list repeats): the fifth song's end is the complete screen
        for (int n : new int[]{3, 1, 2}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            play.findViewById(R.id.next_img).performClick();
            assertEquals(n, music.playing());
            assertEquals("Title" + n, Music.text(play, R.id.name_text));
        }
        assertNull(shadowOf(play).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals(CompleteActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        assertTrue(play.isFinishing());
    }

    private static Bundle bundle(int businessType) {
        Bundle b = new Bundle();
        b.putInt("businessType", businessType);
        return b;
    }
}
