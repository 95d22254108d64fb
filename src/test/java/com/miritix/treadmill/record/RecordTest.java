/*
 * Drives RankingActivity and PersonRecordActivity against FakeApi answers. The ranking test checks
 * the date texts and the first rows of both week lists. It checks that dragging the first list up
 * loads page 2 and grows both lists, that dragging the second list down reloads page 1, and that
 * tapping a speed row starts PersonRecordActivity with that runner's user_id. The records test
 * opens PersonRecordActivity through ActivityEntrance and waits until all three tabs are filled.
 * It then checks totals, targets and rank texts, steps the date range with the add and sub
 * buttons, and switches tabs from the header.
 */
package com.miritix.treadmill.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.miritix.treadmill.FakeApi.drag;
import static com.miritix.treadmill.FakeApi.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.*;
import com.miritix.treadmill.pub.util.ActivityEntrance;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;
import java.util.stream.*;

/** Jobs 7 and 8: the weekly ranking and a runner's records. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The two %s slots take the kilo list and the speed list, each a comma-joined run of the entry
     * objects below.
     */
    private static final String WEEK = "{\"code\":1,\"msg\":\"ok\",\"data\":{\"date\":\"2026.12.14-2026.12.20\",\"kilo\":[%s],\"speed\":[%s]}}";
    private static final String ANN = "{\"user_id\":1,\"head_img\":\"\",\"nickname\":\"Ann\",\"weekkilo\":3.6,\"weekspeed\":8.6}";
    private static final String LINA = "{\"user_id\":7,\"head_img\":\"\",\"nickname\":\"Lina\",\"weekkilo\":6.3,\"weekspeed\":7.1}";
    private static final String MARCO = "{\"user_id\":9,\"head_img\":\"\",\"nickname\":\"Marco\",\"weekkilo\":2.2,\"weekspeed\":6.6}";
    /**
     * One answer shared by kiloList, timeList and calorieList; each tab reads its own total and
     * target from it.
     */
    private static final String LIST = "{\"code\":1,\"msg\":\"ok\",\"data\":{\"totalKilo\":\"7.70\",\"totalTime\":\"00:55:00\","
            + "\"totalCalorie\":\"500\",\"objectiveKilo\":\"10\",\"objectiveTime\":\"10:00:00\",\"objectiveCalo\":\"1000\",\"coin\":\"7\","
            + "\"level\":{\"kilo_rank\":\"2\",\"time_rank\":\"3\",\"calorie_rank\":\"1\",\"speed_rank\":\"4\",\"bpm_rank\":\"5\"}}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built as a field initializer, so the constructor has to declare the Exception that FakeApi's
     * constructor may throw.
     */
    private final FakeApi api = new FakeApi();

    public RecordTest() throws Exception {
    }
    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void ranking() {
        api.answer("weekList", String.format(WEEK, LINA + "," + ANN, ANN + "," + LINA));
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, new Intent(app, RankingActivity.class)).setup().get();
        ListView kilo = ranking.findViewById(R.id.listview1);
        ListView speed = ranking.findViewById(R.id.listview2);
        // 400 dp converted to pixels, a drag long enough to trigger load-more or refresh.
        float far = 400 * ranking.getResources().getDisplayMetrics().density;
        assertTrue(FakeApi.idleUntil(() -> kilo.getCount() == 2 && speed.getCount() == 2));
        assertEquals("2026.12.14-2026.12.20 2026.12.14-2026.12.20",
                text(ranking, R.id.date_text1, R.id.date_text2));
        // Rows keep the server's order; the first kilo row shows the first entry's weekkilo, 6.3,
        // with a km suffix.
        assertEquals("Lina 6.3km", text(row(kilo, 0), R.id.name_text, R.id.content_text));
        // Speed rows show weekspeed with an h suffix; here the first speed entry's 8.6.
        assertEquals("Ann 8.6h", text(row(speed, 0), R.id.name_text, R.id.content_text));

        api.answer("weekList", String.format(WEEK, MARCO, MARCO));
        // A negative offset drags the first list upward, which asks for page 2; its one entry
        // makes both lists three rows long.
        drag(ranking.findViewById(R.id.refresh_layout1), -far);// load more
        assertTrue(FakeApi.idleUntil(() -> kilo.getCount() == 3 && speed.getCount() == 3));
        assertEquals("2", api.last("weekList").get("page"));

        api.answer("weekList", String.format(WEEK, LINA + "," + ANN, ANN + "," + LINA));
        drag(ranking.findViewById(R.id.refresh_layout2), far);// refresh, from the second list
        // The wait needs both page 1 and a speed list back at two rows, which shows a refresh
        // replaces the lists rather than appending to them.
        assertTrue(FakeApi.idleUntil(() -> "1".equals(api.last("weekList").get("page")) && speed.getCount() == 2));

        // After the refresh, row 1 of the speed list is the second entry of the speed string, the
        // one with user_id 7.
        speed.performItemClick(speed.getChildAt(1), 1, 1);
        Intent records = shadowOf(ranking).getNextStartedActivity();
        assertEquals(PersonRecordActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(7, records.getBundleExtra("bundle").getInt("user_id"));
    }

    @Test
    public void records() {
        api.answer("kiloList", LIST).answer("timeList", LIST).answer("calorieList", LIST)
                .answer("dateInfo", "{\"code\":1,\"msg\":\"ok\",\"data\":[{\"name\":\"12-14\",\"value\":3.6,\"unit\":\"km\"},"
                        + "{\"name\":\"12-15\",\"value\":0,\"unit\":\"km\"}]}");
        // ActivityEntrance only starts the activity; the started Intent is then passed to
        // buildActivity, so the activity gets the same bundle.
        new ActivityEntrance(app).toPersonRecordActivity(7);// as the ranking's tap opens it
        PersonRecordActivity records = Robolectric.buildActivity(PersonRecordActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = records.findViewById(R.id.viewpager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        // The tabs are filled after the replies arrive; the wait ends only when all three views
        // exist, show coin 7 and have a column width set.
        assertTrue(FakeApi.idleUntil(() -> IntStream.range(0, 3).mapToObj(i -> adapter.getItem(i).getView()).allMatch(tab -> tab != null
                && text(tab, R.id.money_text).equals("7") && tab.findViewById(R.id.column_view).getLayoutParams().width > 0)));
        View[] tabs = IntStream.range(0, 3).mapToObj(i -> adapter.getItem(i).getView()).toArray(View[]::new);
        assertEquals("7.70KM 10km", text(tabs[0], R.id.total_text, R.id.target_text));
        assertEquals("00:55:00 10:00:00", text(tabs[1], R.id.total_text, R.id.target_text));
        assertEquals("Total calories 500kcal 1000kcal", text(tabs[2], R.id.total, R.id.total_text, R.id.target_text));
        // The five level ranks from LIST in order, then the coin, all read from the time tab.
        assertEquals("2 3 1 4 5 7", text(tabs[1], R.id.distance_text2, R.id.time_text2, R.id.quantity_list,
                R.id.speed_text, R.id.skill_text, R.id.money_text));
        // The user id passed on the tap reaches the kiloList request as userid.
        assertEquals("7", api.last("kiloList").get("userid"));
        // dateInfo returned two entries, and the column view is twice the x75 dimension wide.
        assertEquals((int) (2 * records.getResources().getDimension(R.dimen.x75)),
                tabs[0].findViewById(R.id.column_view).getLayoutParams().width);

        // Each press of add steps the range month, year, day, wrapping at the end; the label and
        // the date of the next dateInfo request follow it.
        String[] dates = {"month", "year", "day"};
        int[] labels = {R.string.month, R.string.year, R.string.day};
        for (int i = 0; i < 3; i++) {
            tabs[0].findViewById(R.id.add_img).performClick();
            assertEquals(records.getString(labels[i]), text(tabs[0], R.id.day_text));
            int n = i;
            assertTrue(FakeApi.idleUntil(() -> dates[n].equals(api.last("dateInfo").get("date"))));
            // The first tab's requests always ask for the kilometer type, whatever the range.
            assertEquals("kilometer", api.last("dateInfo").get("type"));
        }
        // From day, sub steps back to year.
        tabs[0].findViewById(R.id.sub_img).performClick();
        assertEquals(records.getString(R.string.year), text(tabs[0], R.id.day_text));
        assertTrue(FakeApi.idleUntil(() -> "year".equals(api.last("dateInfo").get("date"))));

        // Tapping the third header selects page 2 and moves the nav line under that header.
        records.findViewById(R.id.heat_text).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.heat_text, ((RelativeLayout.LayoutParams) records.findViewById(R.id.nav_line).getLayoutParams())
                .getRule(RelativeLayout.ALIGN_LEFT));
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter, so no layout pass of the ListView is needed.
        return list.getAdapter().getView(position, null, list);
    }
}
