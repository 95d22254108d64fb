/*
 * Opens the main screen with a profile, two favourite songs and no running race, all served by
 * FakeApi, and checks what it shows. It then taps each tile and checks the screen started and the
 * int extras in that screen's bundle. The race tile comes last because the test has to wait for
 * the getUserGameStatus answer before anything is started.
 */
package com.miritix.treadmill.main;

import static com.miritix.treadmill.FakeApi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.provider.*;
import android.widget.*;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.*;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Job 3: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String FILES = MHttpUrl.HOST_NAME + "/files/";

    // A short test name: xUtils' image cache locks collide on long temporary paths.
    @Test
    public void mainScreen() throws Exception {
        // Two favor_list entries make the backup count read 2, and code 0 from getUserGameStatus,
        // meaning not in a race, sends the race tile to race settings.
        FakeApi api = new FakeApi()
                .answer("getUser", "{\"code\":1,\"msg\":\"ok\",\"data\":{\"user_id\":1,\"nickname\":\"Ann\",\"head_img\":\""
                        + FILES + "head-main.png\",\"mobile\":\"\",\"height\":170,\"sex\":2,\"birthday\":\"1990-05-12\"}}")
                .answer("myFavor", "{\"code\":1,\"msg\":\"ok\",\"data\":{\"favor_list\":["
                        + "{\"song_id\":3,\"song_title\":\"A\",\"song_cover\":\"" + FILES + "cover-main.png\"},"
                        + "{\"song_id\":5,\"song_title\":\"B\",\"song_cover\":\"" + FILES + "cover5.png\"}]}}")
                .answer("getUserGameStatus", "{\"code\":0,\"msg\":\"Not in a race\",\"data\":null}");
        // With no @After in this class, the finally block stops the fake server even when an
        // assertion fails.
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            // Both images having been requested shows that the profile and the favourites have
            // loaded.
            assertTrue(FakeApi.idleUntil(() -> api.last("/files/cover-main.png") != null && api.last("/files/head-main.png") != null));
            assertEquals("Ann", text(main, R.id.nickname_text));
            assertEquals("2", text(main, R.id.backup_num_text));
            assertEquals(FILES + "head-main.png", AppConstant.HEAD_URL);

            assertEquals(Settings.ACTION_WIFI_SETTINGS, tap(main, R.id.wifi_img).getAction());
            int[] tiles = {R.id.ble_img, R.id.setting_img, R.id.ranking_layout, R.id.play_layout, R.id.entertainment_layout,
                    R.id.train_layout, R.id.backup_layout, R.id.local_backup_layout};
            Class<?>[] screens = {DeviceManagerActivity.class, SettingActivity.class, RankingActivity.class, PersonRecordActivity.class,
                    EntertainmentSettingActivity.class, EntertainmentSettingActivity.class, BackupListActivity.class, BackupListActivity.class};
            // Each entry is key=value for an int read from the started intent's bundle extra, and
            // null means no extra is checked. Entertainment and train share one screen, told apart
            // by businessType 1 and 2; the two backup tiles do the same.
            String[] extras = {null, null, null, "user_id=1", "businessType=1", "businessType=2", "businessType=1", "businessType=2"};
            for (int i = 0; i < tiles.length; i++) {
                Intent intent = tap(main, tiles[i]);
                assertEquals(screens[i].getName(), intent.getComponent().getClassName());
                if (extras[i] != null) {
                    String[] extra = extras[i].split("=");
                    assertEquals(Integer.parseInt(extra[1]), intent.getBundleExtra("bundle").getInt(extra[0]));
                }
            }
            main.findViewById(R.id.match_layout).performClick();
            // This tile starts its screen only after the network answer, so the looper runs until
            // something has been started.
            assertTrue(FakeApi.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
            assertEquals(MatchSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            api.stop();
        }
    }

    /**
     * Clicks a tile and takes the activity it started off the queue, so the next tap reads a fresh
     * one.
     */
    private static Intent tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
