/*
 * Drives the song lists, opened from the main screen's tiles, against the FakeApi answers. For the
 * favourites it checks the rows and totals and that a tap streams the song only after wifi(). It
 * then checks that a row swiped left shows a delete part, whose removal is first refused and then
 * accepted. For the all-songs list it checks the switch icon and that a swipe opens nothing.
 * Gestures are built from MotionEvents sent straight to the ListView, and each one is followed by
 * idle(1000).
 */
package com.miritix.treadmill.music;

import static com.miritix.treadmill.FakeApi.text;
import static com.miritix.treadmill.FakeApi.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

public class SongListTest extends MusicTest {

    /**
     * Clicks the given tile on a freshly set up MainActivity and builds the BackupListActivity
     * that the click started.
     */
    private BackupListActivity open(int tile) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tile).performClick();
        return open(main, BackupListActivity.class).get();
    }

    /** A finger on row of the list, moved sideways by dx (0: a tap). */
    private static void touch(ListView list, int row, float dx) {
        View view = list.getChildAt(row);
        // The finger lands at 80% of the row's width and halfway down the row, so the touch stays
        // inside that row; row counts among the list's child views.
        float x = view.getWidth() * 0.8f, y = view.getTop() + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A swipe is split into four moves of dx / 4, each 10 ms apart; a tap (dx 0) skips them,
        // and the UP event comes 50 ms after DOWN.
        for (int i = 1; dx != 0 && i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(1000);
    }

    @Test
    public void listsShowTheirSongsStreamTheTappedOneAndDeleteASwipedFavourite() {
        api.answer("myFavor", favourites(song(1, 150, 120), song(2, 200, 120)));
        // Code 0 is the refused answer, and its msg is what the screen toasts.
        api.answer("musicFavorSet", "{\"code\":0,\"msg\":\"not removed\"}");
        BackupListActivity songs = open(R.id.backup_layout);
        ListView list = songs.findViewById(R.id.listview);
        assertTrue(idleUntil(() -> list.getChildCount() == 2));
        // The count text shows the size of the list together with a total in minutes.
        assertEquals("2 songs 5 min", text(songs, R.id.count_text));
        assertEquals("Title2", text(list.getChildAt(1), R.id.name_text));

        // on mobile data with the data switch off: a tip, nothing plays
        touch(list, 1, 0);
        assertEquals("You are not on Wi-Fi: allow playing on mobile data in Settings first", ShadowToast.getTextOfLatestToast());
        assertEquals(0, playing());
        wifi();
        // a stream that takes 3 s to load: the tap does not wait for it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link(2)), new ShadowMediaPlayer.MediaInfo(200_000, 3000));
        long tapped = SystemClock.uptimeMillis();
        touch(list, 1, 0);
        // The tap returns before the stream is ready: touch() itself idles only 1000 ms, which is
        // less than the 3000 ms delay.
        assertTrue(SystemClock.uptimeMillis() - tapped < 3000);
        // Idling through the preparation delay lets the player start, and playing() then reports
        // song 2.
        idle(3000);
        assertEquals(2, playing());
        assertTrue(list.getChildAt(1).findViewById(R.id.playing_img).isShown());
        assertFalse(list.getChildAt(0).findViewById(R.id.playing_img).isShown());

        // swipe the first song to the left: its delete part shows; a tap on it removes the song
        View delete = list.getChildAt(0).findViewById(R.id.del_layout);
        touch(list, 0, -list.getWidth() / 2f);
        // The row's scroll equals the width of the delete part, so the row opens by exactly that
        // part and no further.
        assertEquals(delete.getWidth(), list.getChildAt(0).getScrollX());
        // a refused delete: its message, and the wait ends
        delete.performClick();
        assertTrue(idleUntil(() -> "not removed".equals(ShadowToast.getTextOfLatestToast())));
        // The wait dialog must be closed even though the removal failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Code 1 accepts the removal; the next favourites answer lacks song 1, so the list shrinks
        // to one row.
        api.answer("musicFavorSet", "{\"code\":1,\"msg\":\"removed\"}");
        api.answer("myFavor", favourites(song(2, 200, 120)));
        delete.performClick();
        assertTrue(idleUntil(() -> list.getChildCount() == 1));
        // The removal request carries song_id 1 and type 2.
        assertEquals("1 2", api.last("musicFavorSet").get("song_id") + " " + api.last("musicFavorSet").get("type"));
        assertEquals("1 songs 3 min", text(songs, R.id.count_text));

        // all songs: the switch icon, and no delete
        api.answer("getMusic", songs(song(1, 150, 120)));
        BackupListActivity all = open(R.id.local_backup_layout);
        ListView allList = all.findViewById(R.id.listview);
        assertTrue(idleUntil(() -> allList.getChildCount() == 1));
        // The all-songs list asks getMusic with min 0.
        assertEquals("0", api.last("getMusic").get("min"));
        ImageView icon = all.findViewById(R.id.switch_img);
        icon.performClick();
        // Each click toggles the icon between switch_on and switch_off.
        assertEquals(R.mipmap.switch_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(R.mipmap.switch_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        touch(allList, 0, -allList.getWidth() / 2f);
        // A scroll of 0 after the same swipe means this list has no delete part to open.
        assertEquals(0, allList.getChildAt(0).getScrollX());
    }
}
