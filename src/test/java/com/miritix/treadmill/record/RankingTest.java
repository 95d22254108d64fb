package com.miritix.treadmill.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.PersonRecordActivity;
import com.miritix.treadmill.activity.RankingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    private static final String WEEK = "{\"code\":1,\"msg\":\"ok\",\"data\":{\"date\":\"2026.12.14-2026.12.20\",\"kilo\":[%s],\"speed\":[%s]}}";
    private static final String ANN = "{\"user_id\":1,\"head_img\":\"\",\"nickname\":\"Ann\",\"weekkilo\":3.6,\"weekspeed\":8.6}";
    private static final String LINA = "{\"user_id\":7,\"head_img\":\"\",\"nickname\":\"Lina\",\"weekkilo\":6.3,\"weekspeed\":7.1}";
    private static final String MARCO = "{\"user_id\":9,\"head_img\":\"\",\"nickname\":\"Marco\",\"weekkilo\":2.2,\"weekspeed\":6.6}";
    private FakeApi api;

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void ranking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        api = new FakeApi().answer("weekList", String.format(WEEK, LINA + "," + ANN, ANN + "," + LINA));
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, new Intent(app, RankingActivity.class)).setup().get();
        ListView kilo = ranking.findViewById(R.id.listview1);
        ListView speed = ranking.findViewById(R.id.listview2);
        assertTrue(FakeApi.idleUntil(() -> kilo.getCount() == 2 && speed.getCount() == 2));
        assertEquals("2026.12.14-2026.12.20", text(ranking, R.id.date_text1));
        assertEquals("2026.12.14-2026.12.20", text(ranking, R.id.date_text2));
        assertEquals("Lina", row(kilo, 0, R.id.name_text));
        assertEquals("6.3km", row(kilo, 0, R.id.content_text));
        assertEquals("8.6h", row(speed, 0, R.id.content_text));

        api.answer("weekList", String.format(WEEK, MARCO, MARCO));
        pull(ranking.findViewById(R.id.refresh_layout1), -1);// load more
        assertTrue(FakeApi.idleUntil(() -> kilo.getCount() == 3 && speed.getCount() == 3));
        assertEquals("2", api.last("weekList").get("page"));
        assertEquals("Marco", row(kilo, 2, R.id.name_text));

        api.answer("weekList", String.format(WEEK, LINA + "," + ANN, ANN + "," + LINA));
        pull(ranking.findViewById(R.id.refresh_layout2), 1);// refresh from the second list
        assertTrue(FakeApi.idleUntil(() -> "1".equals(api.last("weekList").get("page")) && speed.getCount() == 2));

        speed.performItemClick(speed.getChildAt(1), 1, 1);
        Intent records = shadowOf(ranking).getNextStartedActivity();
        assertEquals(PersonRecordActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(7, records.getBundleExtra("bundle").getInt("user_id"));
    }

    /** Drags the refresh layout's list down (1) or up (-1) well past the start of a refresh / load. */
    private static void pull(View layout, int direction) {
        shadowOf(Looper.getMainLooper()).idle();
        float slop = ViewConfiguration.get(layout.getContext()).getScaledTouchSlop() + 1;
        float far = 400 * layout.getResources().getDisplayMetrics().density;
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + direction * slop, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + direction * far, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + direction * far, 0));
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String text(RankingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
