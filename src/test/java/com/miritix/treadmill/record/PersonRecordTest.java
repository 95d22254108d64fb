package com.miritix.treadmill.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.PersonRecordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PersonRecordTest {
    private static final String LIST = "{\"code\":1,\"msg\":\"ok\",\"data\":{\"totalKilo\":\"7.70\",\"totalTime\":\"00:55:00\","
            + "\"totalCalorie\":\"500\",\"objectiveKilo\":\"10\",\"objectiveTime\":\"10:00:00\",\"objectiveCalo\":\"1000\",\"coin\":\"7\","
            + "\"level\":{\"kilo_rank\":\"2\",\"time_rank\":\"3\",\"calorie_rank\":\"1\",\"speed_rank\":\"4\",\"bpm_rank\":\"5\"}}}";
    private FakeApi api;

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void records() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        api = new FakeApi().answer("kiloList", LIST).answer("timeList", LIST).answer("calorieList", LIST)
                .answer("dateInfo", "{\"code\":1,\"msg\":\"ok\",\"data\":[{\"name\":\"12-14\",\"value\":3.6,\"unit\":\"km\"},"
                        + "{\"name\":\"12-15\",\"value\":0,\"unit\":\"km\"},{\"name\":\"12-16\",\"value\":4.1,\"unit\":\"km\"}]}");
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", 7);// as the ranking's tap sends it
        PersonRecordActivity records = Robolectric.buildActivity(PersonRecordActivity.class,
                new Intent(app, PersonRecordActivity.class).putExtra("bundle", bundle)).setup().get();
        ViewPager pager = records.findViewById(R.id.viewpager);
        View[] tabs = new View[3];
        assertTrue(FakeApi.idleUntil(() -> {
            for (int i = 0; i < 3; i++) {
                tabs[i] = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
                if (tabs[i] == null || text(tabs[i], R.id.money_text).isEmpty()
                        || tabs[i].findViewById(R.id.column_view).getLayoutParams().width <= 0) {
                    return false;
                }
            }
            return true;
        }));
        assertEquals("7.70KM", text(tabs[0], R.id.total_text));
        assertEquals("10km", text(tabs[0], R.id.target_text));
        assertEquals("00:55:00", text(tabs[1], R.id.total_text));
        assertEquals("10:00:00", text(tabs[1], R.id.target_text));
        assertEquals("500kcal", text(tabs[2], R.id.total_text));
        assertEquals("1000kcal", text(tabs[2], R.id.target_text));
        assertEquals(records.getString(R.string.total_calorie), text(tabs[2], R.id.total));
        String[] ranks = {"2", "3", "1", "4", "5", "7"};
        int[] rankViews = {R.id.distance_text2, R.id.time_text2, R.id.quantity_list, R.id.speed_text, R.id.skill_text, R.id.money_text};
        for (int i = 0; i < ranks.length; i++) {
            assertEquals(ranks[i], text(tabs[1], rankViews[i]));
        }
        assertEquals("7", api.last("kiloList").get("userid"));
        assertEquals(new HashSet<>(Arrays.asList("kilometer", "duration", "calorie")), api.requests.stream()
                .filter(r -> "dateInfo".equals(r.get("call"))).map(r -> r.get("type")).collect(Collectors.toSet()));
        assertEquals((int) (3 * records.getResources().getDimension(R.dimen.x75)),
                tabs[0].findViewById(R.id.column_view).getLayoutParams().width);

        String[] dates = {"month", "year", "day"};
        int[] labels = {R.string.month, R.string.year, R.string.day};
        for (int i = 0; i < 3; i++) {
            tabs[0].findViewById(R.id.add_img).performClick();
            assertEquals(records.getString(labels[i]), text(tabs[0], R.id.day_text));
            int n = i;
            assertTrue(FakeApi.idleUntil(() -> dates[n].equals(api.last("dateInfo").get("date"))));
            assertEquals("kilometer", api.last("dateInfo").get("type"));
        }
        tabs[0].findViewById(R.id.sub_img).performClick();
        assertEquals(records.getString(R.string.year), text(tabs[0], R.id.day_text));
        assertTrue(FakeApi.idleUntil(() -> "year".equals(api.last("dateInfo").get("date"))));

        records.findViewById(R.id.heat_text).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.heat_text, ((RelativeLayout.LayoutParams) records.findViewById(R.id.nav_line).getLayoutParams())
                .getRule(RelativeLayout.ALIGN_LEFT));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
