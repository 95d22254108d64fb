package com.miritix.treadmill.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.BackupListActivity;
import com.miritix.treadmill.activity.DeviceManagerActivity;
import com.miritix.treadmill.activity.EntertainmentSettingActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.activity.MatchSettingActivity;
import com.miritix.treadmill.activity.PersonRecordActivity;
import com.miritix.treadmill.activity.RankingActivity;
import com.miritix.treadmill.activity.SettingActivity;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String FILES = MHttpUrl.HOST_NAME + "/files/";
    private FakeApi api;

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void mainScreen() throws Exception {
        api = new FakeApi()
                .answer("getUser", "{\"code\":1,\"msg\":\"ok\",\"data\":{\"user_id\":1,\"nickname\":\"Ann\",\"head_img\":\""
                        + FILES + "head1.png\",\"mobile\":\"\",\"height\":170,\"sex\":2,\"birthday\":\"1990-05-12\"}}")
                .answer("myFavor", "{\"code\":1,\"msg\":\"ok\",\"data\":{\"favor_list\":["
                        + "{\"song_id\":3,\"song_title\":\"A\",\"song_cover\":\"" + FILES + "cover3.png\"},"
                        + "{\"song_id\":5,\"song_title\":\"B\",\"song_cover\":\"" + FILES + "cover5.png\"}]}}")
                .answer("getUserGameStatus", "{\"code\":0,\"msg\":\"Not in a race\",\"data\":null}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // A short test name: xUtils' image cache locks collide on long temporary paths.
        assertTrue(FakeApi.idleUntil(() -> api.last("/files/cover3.png") != null && api.last("/files/head1.png") != null));
        assertEquals("Ann", ((TextView) main.findViewById(R.id.nickname_text)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.backup_num_text)).getText().toString());
        assertEquals(FILES + "head1.png", AppConstant.HEAD_URL);

        assertEquals(DeviceManagerActivity.class.getName(), tap(main, R.id.ble_img).getComponent().getClassName());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, tap(main, R.id.wifi_img).getAction());
        assertEquals(SettingActivity.class.getName(), tap(main, R.id.setting_img).getComponent().getClassName());
        assertEquals(RankingActivity.class.getName(), tap(main, R.id.ranking_layout).getComponent().getClassName());
        Intent records = tap(main, R.id.play_layout);
        assertEquals(PersonRecordActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(1, records.getBundleExtra("bundle").getInt("user_id"));
        int[] tiles = {R.id.entertainment_layout, R.id.train_layout, R.id.backup_layout, R.id.local_backup_layout};
        Class<?>[] screens = {EntertainmentSettingActivity.class, EntertainmentSettingActivity.class,
                BackupListActivity.class, BackupListActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            Intent intent = tap(main, tiles[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(i % 2 + 1, intent.getBundleExtra("bundle").getInt("businessType"));
        }
        main.findViewById(R.id.match_layout).performClick();
        assertTrue(FakeApi.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(MatchSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
