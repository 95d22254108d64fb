/*
 * Plays a runner's side of a race, with FakeApi answering HTTP calls and RaceSocket as the race
 * server. The test pushes room_list, game_user_list, kickout and gameover events, and reads back
 * join, kickout, leave and datasave messages. The flow runs from the main screen through race
 * settings or the waiting list, the ready room and the race screen to the complete screen. Each
 * hop is checked through the bundle the next screen receives. setUp builds a new server, race
 * socket and SocketService for every test, and tearDown stops them in reverse order.
 */
package com.miritix.treadmill.match;

import static com.miritix.treadmill.FakeApi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.CompleteActivity;
import com.miritix.treadmill.activity.JoinMatchListActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.activity.MatchActivity;
import com.miritix.treadmill.activity.MatchReadyActivity;
import com.miritix.treadmill.activity.MatchSettingActivity;
import com.miritix.treadmill.activity.TestActivity;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.miritix.treadmill.pub.view.MatchView;
import com.miritix.treadmill.service.DeviceService;
import com.miritix.treadmill.service.SocketService;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import treadmill.Treadmill;

/** Jobs 16-20 and 22: the race screens as a runner uses them, the test playing the servers. */
@RunWith(RobolectricTestRunner.class)
public class MatchFlowTest {
    private Application app;
    private FakeApi api;
    /**
     * Collects what the app sends to the race server and lets the test push events to it;
     * last(event) gives the latest payload sent under that event.
     */
    private RaceSocket race;
    private ServiceController<SocketService> socket;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppConstant.IS_CONNECT = false;
        api = new FakeApi();
        race = new RaceSocket();
        // Created for each test and destroyed first in tearDown, before the race socket stops.
        socket = Robolectric.buildService(SocketService.class).create();
    }

    @After
    public void tearDown() {
        socket.destroy();
        race.stop();
        api.stop();
    }

    @Test
    public void raceEntryFollowsTheServersRaceState() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Code 0, not in a race: the tile goes to race settings.
        api.answer("getUserGameStatus", "{\"code\":0,\"msg\":\"Not in a race\"}");
        assertEquals(MatchSettingActivity.class.getName(), next(main, R.id.match_layout).getComponent().getClassName());

        // Code 1, a waiting room: the ready room gets room 4, mode min as 2 and target 5, with
        // master_id left at 0.
        api.answer("getUserGameStatus", "{\"code\":1,\"data\":" + room(4, "min", 5) + "}");
        Intent ready = next(main, R.id.match_layout);
        assertEquals(MatchReadyActivity.class.getName(), ready.getComponent().getClassName());
        assertEquals("4 2 5 0", extras(ready));

        // Code 2, a running race: the race screen gets mode kilo as 1, target 3 and the room's
        // master 7.
        api.answer("getUserGameStatus", "{\"code\":2,\"data\":" + room(4, "kilo", 3) + "}");
        Intent running = next(main, R.id.match_layout);
        assertEquals(MatchActivity.class.getName(), running.getComponent().getClassName());
        assertEquals("4 1 3 7", extras(running));
        // the race screen needs the race server: the entry connects to it
        assertTrue(idleUntil(() -> race.heard.contains("connect")));
    }

    @Test
    public void raceSettingPromptsWhenNotConnectedCreatesOnBothTabsAndJoins() {
        api.answer("addGameRoom", "{\"code\":1,\"data\":{\"room_id\":4}}");
        MatchSettingActivity setting = Robolectric.buildActivity(MatchSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> tabs = setting.getSupportFragmentManager().getFragments();

        tabs.get(0).getView().findViewById(R.id.create_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // When no treadmill is connected, creating a race asks first: the neutral button goes to
        // device management and the positive one creates the race anyway.
        assertEquals(app.getString(R.string.tip8), shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("com.miritix.treadmill.activity.DeviceManagerActivity", next().getComponent().getClassName());
        tabs.get(0).getView().findViewById(R.id.create_btn).performClick();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tab 0 creates with its defaults, kilo mode 1 and target 1, and the ready room gets the
        // new room 4.
        assertEquals("4 1 1 0", extras(next()));
        assertEquals("kilo 1", api.last("addGameRoom").get("game_mode") + " " + api.last("addGameRoom").get("target"));

        // Once connected, creating no longer prompts.
        AppConstant.IS_CONNECT = true;
        setting.findViewById(R.id.skill_text).performClick();
        assertEquals(1, ((ViewPager) setting.findViewById(R.id.viewpager)).getCurrentItem());
        View skill = tabs.get(1).getView();
        // The skill tab shows 5min in min_text2; picking pro_layout2 and creating sends min mode
        // with target 5.
        assertEquals("5min", text(skill, R.id.min_text2));
        skill.findViewById(R.id.pro_layout2).performClick();
        skill.findViewById(R.id.create_btn).performClick();
        assertEquals("4 2 5 0", extras(next()));
        assertEquals("min 5", api.last("addGameRoom").get("game_mode") + " " + api.last("addGameRoom").get("target"));

        skill.findViewById(R.id.join_btn).performClick();
        assertEquals(JoinMatchListActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void waitingListRefreshesLoadsMoreAndJoins() {
        String firstPage = "{\"code\":1,\"data\":[" + room(3, "kilo", 5) + "," + room(2, "min", 3) + "]}";
        api.answer("waitGameRoomList", firstPage);
        JoinMatchListActivity waiting = Robolectric.buildActivity(JoinMatchListActivity.class).setup().get();
        ListView rows = waiting.findViewById(R.id.listview);
        assertTrue(idleUntil(() -> rows.getAdapter().getCount() == 2));

        api.answer("waitGameRoomList", "{\"code\":1,\"data\":[" + room(1, "kilo", 1) + "]}");
        // Dragging up 400 pixels loads page 2 and appends its one room to the two already listed.
        FakeApi.drag(waiting.findViewById(R.id.refresh_layout), -400);
        assertTrue(idleUntil(() -> rows.getAdapter().getCount() == 3));
        assertEquals("2", api.last("waitGameRoomList").get("page"));

        api.answer("waitGameRoomList", firstPage);
        // Dragging down reloads from page 1 and replaces the list with its two rooms.
        FakeApi.drag(waiting.findViewById(R.id.refresh_layout), 400);
        assertTrue(idleUntil(() -> "1".equals(api.last("waitGameRoomList").get("page"))));
        assertTrue(idleUntil(() -> rows.getAdapter().getCount() == 2));

        // Row 1 is room(2, "min", 3): Ann's 3min race, with user_num 2 shown as 2/5.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Ann", text(row, R.id.name_text));
        assertEquals("3min race", text(row, R.id.content_text));
        assertEquals("2/5", text(row, R.id.num_text));
        row.findViewById(R.id.join_btn).performClick();
        // Joining passes room 2, min as 2 and target 3; master_id is not set and reads 0.
        assertEquals("2 2 3 0", extras(next()));
    }

    @Test
    public void readyRoomOfTheMasterJoinsListsKicksOutAndStarts() throws Exception {
        MatchReadyActivity ready = readyRoom(5).get();
        assertTrue(idleUntil(() -> race.last("join") != null));
        // The ready room joins with the signed-in user 1 and its own room id.
        assertEquals("{\"user_id\":1,\"game_room_id\":5}", race.last("join"));

        // name_text shows runner 1, the master, with top_duration 95 s shown as 01:35. Runners 2
        // and 3 land in name_text2 and name_text4, while name_text1 still reads Join.
        race.send("room_list", "[" + runner(1, 1, 95) + "," + runner(2, 1, 0) + "," + runner(3, 1, 61) + "]");
        assertTrue(idleUntil(() -> text(ready, R.id.name_text).equals("Runner 1")));
        assertEquals("01:35", text(ready, R.id.record_text));
        assertEquals("Runner 2 Runner 3 Join", text(ready, R.id.name_text2, R.id.name_text4, R.id.name_text1));
        assertEquals(View.VISIBLE, ready.findViewById(R.id.cancel_img4).getVisibility());
        // As master, user 1 may kick runner 3; the kickout message names that user, and the view
        // reverts to Join.
        ready.findViewById(R.id.cancel_img4).performClick();
        assertTrue(idleUntil(() -> race.last("kickout") != null));
        assertEquals("{\"user_id\":3,\"game_room_id\":5}", race.last("kickout"));
        assertEquals("Join", text(ready, R.id.name_text4));

        ready.findViewById(R.id.play_img).performClick();
        assertTrue(idleUntil(() -> race.last("datasave") != null));
        // Start is checked through the datasave message; the game_user_list event then moves on to
        // the race screen with master_id 1.
        assertTrue(race.last("datasave").contains("\"start_5\":1"));
        race.send("game_user_list", "{'code':1,'data':[" + figures(1, 0) + "," + figures(2, 0) + "]}");
        assertTrue(idleUntil(ready::isFinishing));
        assertEquals("5 1 3 1", extras(next()));
    }

    @Test
    public void readyRoomOfARunnerClosesWhenKickedLeavesOnBackAndWarnsWhenTheServerIsLost() throws Exception {
        ActivityController<MatchReadyActivity> kicked = readyRoom(5);
        assertTrue(idleUntil(() -> race.last("join") != null));
        // Here user 7 is master, so user 1 gets no cancel button, and a kickout naming user 1
        // closes the screen.
        race.send("room_list", "[" + runner(7, 7, 0) + "," + runner(1, 7, 0) + "]");
        assertTrue(idleUntil(() -> text(kicked.get(), R.id.name_text).equals("Runner 7")));
        assertEquals(View.GONE, kicked.get().findViewById(R.id.cancel_img2).getVisibility());
        race.send("kickout", "{'user_id':1,'game_room_id':5}");
        assertTrue(idleUntil(kicked.get()::isFinishing));
        // Each room is destroyed before the next one opens, and the checks on race.last(join) wait
        // for the new room id.
        kicked.pause().stop().destroy();

        ActivityController<MatchReadyActivity> left = readyRoom(6);
        assertTrue(idleUntil(() -> race.last("join").contains("6")));
        left.get().findViewById(R.id.title_left_btn).performClick();
        assertTrue(idleUntil(() -> race.last("leave") != null));
        assertTrue(left.get().isFinishing());
        left.pause().stop().destroy();

        MatchReadyActivity lost = readyRoom(8).get();
        assertTrue(idleUntil(() -> race.last("join").contains("8")));
        // Stopping the race server ends the connection; the ready room warns with connect_break,
        // and its OK button goes back to main.
        race.stop();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_break), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(lost.isFinishing());
    }

    @Test
    public void raceDrawsTheRunnersSendsTheTreadmillsDataAndEndsOnGameOver() throws Exception {
        Treadmill treadmill = new Treadmill();
        Robolectric.buildService(DeviceService.class).create();
        // Asks the device service, by broadcast, to connect to the treadmill's address before the
        // race starts.
        app.sendBroadcast(new Intent(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST).putExtra("command", DeviceConstant.CONNECT)
                .putExtra("extra", Treadmill.ADDRESS));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MatchReadyActivity> ready = readyRoom(9);
        assertTrue(idleUntil(() -> race.last("join") != null));
        race.send("room_list", "[" + runner(7, 7, 0) + "," + runner(1, 7, 0) + "]");
        race.send("game_user_list", "{'code':1,'data':[" + figures(7, 0) + "," + figures(1, 0) + "]}");
        assertTrue(idleUntil(ready.get()::isFinishing));
        ready.pause().stop().destroy();
        Intent intent = next();
        // The race screen gets room 9, kilo mode 1, target 3 and master 7.
        assertEquals("9 1 3 7", extras(intent));
        MatchActivity match = Robolectric.buildActivity(MatchActivity.class, intent).setup().get();

        // the treadmill counts down, starts, and its figures go to the race server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(idleUntil(() -> race.last("datasave") != null));
        assertTrue(race.last("datasave"), race.last("datasave").matches(".*\"room_id\":9.*\"user_id\":1.*\"user_kilo\".*"));
        // its own speed, kcal and cadence as the treadmill's frame gave them
        assertTrue(race.last("datasave"), race.last("datasave").contains("\"user_calorie\":0,\"user_speed\":1,\"user_bpm\":106"));

        for (int user : new int[]{1, 3, 4, 5, 7}) {
            // Each head image body has as many bytes as its user id, so a marker's byte count
            // shows whose head it holds.
            api.answer("/head" + user + ".png", "1234567".substring(0, user));
        }
        race.send("game_user_list", "{'code':1,'data':[" + figures(3, 2.9) + "," + figures(7, 1.6) + ","
                + figures(1, 0.6) + "," + figures(4, 0.1) + "," + figures(5, 3.2) + "]}");
        MatchView lanes = match.findViewById(R.id.match_view);
        // km over a twelfth of 3 km: the master in the centre, the others in turn in lanes 2, 4, 1, 5
        // (drawn centre, 4, 5, 1, 2)
        assertTrue(idleUntil(() -> MatchRulesTest.lit(lanes).equals(Arrays.asList(6, 2, 12, 0, 11))));
        // The text views show the runner's own entry, user 1: speed 8.0, kilo 0.6 and calorie
        // (int)(0.6*100) = 60.
        assertEquals("8.0km/h 0.6km 60.0cal", text(match, R.id.speed_text, R.id.distance_text, R.id.heat_text));
        // each runner's head, fetched from its head_img, is drawn into its lane marker
        assertTrue(idleUntil(() -> MatchRulesTest.markers(lanes).equals(Arrays.asList("person3 + Bitmap for 7 bytes",
                "person4 + Bitmap for 1 bytes", "person5 + Bitmap for 5 bytes", "person1 + Bitmap for 4 bytes",
                "person2 + Bitmap for 3 bytes"))));

        treadmill.dropConnection();
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the treadmill mid-race shows connect_break in a dialog without ending the race.
        assertEquals(app.getString(R.string.connect_break), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // gameover for room 9 closes the race and hands the complete screen an entity that carries
        // that room id.
        race.send("gameover", "{'room_id':9}");
        assertTrue(idleUntil(match::isFinishing));
        Intent complete = next();
        assertEquals(CompleteActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals(9, ((CompleteEntity) complete.getBundleExtra("bundle").getSerializable("entity")).getGameRoomId());
    }

    @Test
    public void testScreenAnimatesTheLanes() throws Exception {
        MatchView lanes = Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(R.id.match_view);
        // its timer moves all five lanes together
        Set<Integer> seen = new HashSet<>();
        // Up to 300 rounds, each a 15 ms real sleep plus a looper run, stopping once two different
        // values have been seen with all five lanes lit.
        for (int i = 0; i < 300 && seen.size() < 2; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
            List<Integer> lit = MatchRulesTest.lit(lanes);
            if (lit.size() == 5) {
                // All five lanes must show the same value at every sample.
                assertEquals(lit.toString(), 1, new HashSet<>(lit).size());
                seen.add(lit.get(0));
            }
        }
        assertEquals(2, seen.size());
    }

    /** Runs the main looper until cond holds, for up to about 20 s of the machine's time. */
    private static boolean idleUntil(BooleanSupplier cond) {
        // Four FakeApi.idleUntil rounds, for steps that take longer than one round allows.
        for (int i = 0; i < 4; i++) {
            if (FakeApi.idleUntil(cond)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a ready room with mode 1 and target 3; the room id differs per call so that each join
     * can be told apart.
     */
    private ActivityController<MatchReadyActivity> readyRoom(int room) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_room_id", room);
        bundle.putInt("game_mode", 1);
        bundle.putInt("target", 3);
        return Robolectric.buildActivity(MatchReadyActivity.class,
                new Intent(app, MatchReadyActivity.class).putExtra("bundle", bundle)).setup();
    }

    private Intent next(MainActivity main, int tile) {
        main.findViewById(tile).performClick();
        return next();
    }

    /** The next screen started, once the app's answers have come in. */
    private Intent next() {
        // Reads the app-wide queue of started activities, so it does not matter which screen or
        // dialog started the next one.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        return shadowOf(app).getNextStartedActivity();
    }

    /** game_room_id, game_mode, target and master_id as the started screen reads them. */
    private static String extras(Intent intent) {
        Bundle b = intent.getBundleExtra("bundle");
        return b.getInt("game_room_id") + " " + b.getInt("game_mode") + " " + b.getInt("target") + " " + b.getInt("master_id");
    }

    private static String room(int id, String mode, int target) {
        // Every room has master 7, nickname Ann and user_num 2; mode is the server's word, min or
        // kilo.
        return "{\"room_id\":" + id + ",\"master_user_id\":7,\"game_mode\":\"" + mode + "\",\"target\":" + target
                + ",\"nickname\":\"Ann\",\"head_img\":\"\",\"user_num\":2}";
    }

    private static String runner(int user, int master, int best) {
        // Written as single-quoted JSON, like the race events in this test; top_duration is the
        // best time in seconds.
        return "{'user_id':" + user + ",'master_user_id':" + master + ",'head_img':'','nickname':'Runner " + user
                + "','top_duration':" + best + "}";
    }

    private static String figures(int user, double kilo) {
        // calorie is kilo times 100, truncated, and head_img points at /head<user>.png on the host
        // so each runner's head can be answered separately.
        return "{'user_id':" + user + ",'speed':8.0,'kilo':" + kilo + ",'calorie':" + (int) (kilo * 100)
                + ",'head_img':'" + MHttpUrl.HOST_NAME + "/head" + user + ".png'}";
    }
}
