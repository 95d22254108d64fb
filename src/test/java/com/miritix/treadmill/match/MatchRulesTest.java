/*
 * Robolectric tests of the race screens. MatchActivity and MatchReadyActivity are opened with the
 * extras bundle that open builds. Server answers arrive through feedback as the service broadcast,
 * and the main looper is drained so the screens have handled them before the views are read. lit
 * and markers draw a MatchView onto a shadowed canvas and read back what it recorded: lit counts
 * blue cells per group of twelve paths, and markers keeps only the bitmap entries. The last test
 * checks that a setting tab's dialog closes when a request fails.
 */
package com.miritix.treadmill.match;

import static com.miritix.treadmill.FakeApi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.MatchActivity;
import com.miritix.treadmill.activity.MatchReadyActivity;
import com.miritix.treadmill.fragment.MatchSettingFragment;
import com.miritix.treadmill.pub.SocketConstant;
import com.miritix.treadmill.pub.view.MatchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The rules the race screens rest on: lane positions, the room list's slots, MatchView's clamp. */
@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {

    @Test
    public void lanesAreKiloOverATwelfthOfTheTargetAndLanesWithoutRunnersHide() {
        // Master 7, mode 1, a 5 km target. This user is runner 1, as the feedback below shows.
        MatchActivity match = open(MatchActivity.class, 7, 1, 5);
        MatchView lanes = match.findViewById(R.id.match_view);
        // Before any runner data, one group of twelve paths is drawn and none of them is blue.
        assertEquals(Arrays.asList(0), lit(lanes));
        // runner 1 (this user) and the master 7 in a 5 km race: 0.8 / (5 / 12) = 1.92, 4.9 / (5 / 12) = 11.76
        feedback("game_user_list", "{\"code\":1,\"data\":[{\"user_id\":1,\"kilo\":0.8},{\"user_id\":7,\"kilo\":4.9}]}");
        // Positions are cut down, not rounded: the master's 11.76 lights 11 cells and this user's
        // 1.92 lights 1.
        assertEquals(Arrays.asList(11, 1), lit(lanes));
        // The distance shown is this user's kilo (0.8), not the master's 4.9.
        assertEquals("0.8km", text(match, R.id.distance_text));
        // an answer without code 1 changes nothing
        feedback("game_user_list", "{\"code\":0,\"data\":[{\"user_id\":7,\"kilo\":1}]}");
        // Since code 0 is ignored, the master stays at 11 rather than moving to 1 / (5 / 12) =
        // 2.4.
        assertEquals(Arrays.asList(11, 1), lit(lanes));
    }

    @Test
    public void roomListPutsTheMasterInTheMiddleAndFillsFourSlotsInTurn() {
        // Master 0 and mode 2, with a target of 5 that the title shows as minutes.
        MatchReadyActivity ready = open(MatchReadyActivity.class, 0, 2, 5);
        assertEquals("5min race", text(ready, R.id.title_text));
        // this user (1) is the master, listed last
        feedback("room_list", "[" + runner(2, 0) + "," + runner(3, 130) + "," + runner(4, 0) + "," + runner(6, 0)
                + "," + runner(1, 600) + "]");
        // The master's 600 s best shows as 10:00 in the main name and record views, even though
        // the master comes last in the list.
        assertEquals("Runner 1 10:00", text(ready, R.id.name_text, R.id.record_text));
        assertEquals("Runner 2 Runner 3 Runner 4 Runner 6", slots(ready));
        // Runner 3 fills the second slot (name_text4), so its 130 s best shows as 02:10 in
        // record_text4.
        assertEquals("02:10", text(ready, R.id.record_text4));
        // Runner 6 is in slot five, so its cancel button is shown.
        assertEquals(View.VISIBLE, ready.findViewById(R.id.cancel_img5).getVisibility());
        // runners left: their slots take joiners again
        feedback("room_list", "[" + runner(1, 600) + "," + runner(6, 0) + "]");
        // The one remaining runner takes the first slot (name_text2), and every emptied slot reads
        // Join again.
        assertEquals("Runner 6 Join Join Join", slots(ready));
        // Slot four is empty again, so its best time and cancel button are hidden, while slot two,
        // now Runner 6's, keeps its cancel button.
        assertEquals(View.GONE, ready.findViewById(R.id.best4).getVisibility());
        assertEquals(View.GONE, ready.findViewById(R.id.cancel_img4).getVisibility());
        assertEquals(View.VISIBLE, ready.findViewById(R.id.cancel_img2).getVisibility());
    }

    @Test
    public void matchViewClampsPositionsToTwelveCellsAndHidesLanesAtMinusOne() {
        MatchView view = (MatchView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_match, null).findViewById(R.id.match_view);
        // 13 and 20 clamp to 12, 12 stays and 0 lights nothing. The -1 lane is not drawn, which
        // leaves four groups, listed in drawing order rather than argument order.
        view.updatePositions(13, 12, 20, -1, 0);
        assertEquals(Arrays.asList(12, 0, 12, 12), lit(view));
        assertEquals(Arrays.asList("person1", "person5", "person2", "person3"), markers(view));
        view.updatePositions(-1, -1, 3, -1, -1);
        // Only the third argument is non-negative, so a single group with 3 cells is drawn.
        assertEquals(Arrays.asList(3), lit(view));
    }

    /** How many cells each shown lane lights, in the order MatchView draws them: centre, lanes 4, 5, 1, 2. */
    static List<Integer> lit(MatchView view) {
        ShadowLegacyCanvas drawn = draw(view);
        int blue = view.getResources().getColor(R.color.theme_blue0076FF);
        List<Integer> lanes = new ArrayList<>();
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            // Each group of twelve recorded paths starts a new lane, so the count rests on every
            // shown lane drawing exactly twelve cells and hidden lanes drawing none.
            if (i % 12 == 0) {
                lanes.add(0);
            }
            // A cell counts as lit only when painted in the theme blue; any other colour leaves
            // the count unchanged.
            if (drawn.getDrawnPathPaint(i).getColor() == blue) {
                lanes.set(lanes.size() - 1, lanes.get(lanes.size() - 1) + 1);
            }
        }
        return lanes;
    }

    /** The lane markers drawn, in drawing order: the marker's mipmap, and " + " what is drawn on it. */
    static List<String> markers(MatchView view) {
        List<String> markers = new ArrayList<>();
        // The canvas description records one drawing per line. Removing the Path lines leaves only
        // the bitmap drawings.
        String bitmaps = draw(view).getDescription().replaceAll("Path .*\n?", "");
        // Each bitmap entry ends with its position, which may be negative, so splitting there
        // gives one piece per marker.
        for (String marker : bitmaps.split(" at \\(-?\\d+,-?\\d+\\)\n?")) {
            // Dropping the background prefix and the resource path up to mipmap/ leaves the mipmap
            // name. Any remaining line break joins it with what is drawn on it.
            markers.add(marker.replaceAll("Bitmap \\(.*\\)background:\n|Bitmap for resource:.*mipmap/", "")
                    .replace("\n", " + "));
        }
        return markers;
    }

    private static ShadowLegacyCanvas draw(MatchView view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static <T extends Activity> T open(Class<T> screen, int master, int mode, int target) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_room_id", 9);
        bundle.putInt("master_id", master);
        bundle.putInt("game_mode", mode);
        bundle.putInt("target", target);
        // The screens read their arguments from a Bundle under the "bundle" extra, and the room id
        // is always 9. setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen, new Intent().putExtra("bundle", bundle)).setup().get();
    }

    @Test
    public void aSettingTabBuiltAnewEachTimeClosesItsDialogWhenARequestFails() {
        MatchSettingFragment tab = new MatchSettingFragment();
        tab.setReViewAble(true);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the tab and builds its view at once, so showDialog has a live host.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        tab.showDialog();
        // Request 16 fails with code 0 and no data; afterwards the latest dialog must no longer be
        // showing.
        tab.fail(16, 0, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** What SocketService tells the screens when the race server sends event. */
    private static void feedback(String event, String json) {
        // The race screens tell FEEDBACK apart by the "command" extra. The event name goes in
        // "extra" and its JSON text in "extra2".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SocketConstant.SERVICE_BOARDCAST)
                .putExtra("command", SocketConstant.FEEDBACK).putExtra("extra", event).putExtra("extra2", json));
        // Broadcast delivery is queued on the main looper, so draining it makes the screens handle
        // the event before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String runner(int user, int best) {
        // Every runner lists user 1 as master, and top_duration is in seconds, shown as mm:ss.
        return "{\"user_id\":" + user + ",\"master_user_id\":1,\"nickname\":\"Runner " + user + "\",\"top_duration\":"
                + best + "}";
    }

    private static String slots(Activity ready) {
        // The slots are read in the order they fill: name_text2, 4, 1, then 5.
        return text(ready, R.id.name_text2, R.id.name_text4, R.id.name_text1, R.id.name_text5);
    }
}
