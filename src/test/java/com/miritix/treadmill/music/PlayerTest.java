/*
 * Checks the music player that keeps the next song loaded ahead of time, and the countdown timer
 * that can be paused. The player test creates two songs, starts whichever player reports ready,
 * and after each next() checks which song plays and which is loaded. The timer tests run in real
 * time and wait on a latch that the finish listener counts down.
 */
package com.miritix.treadmill.music;

import static org.junit.Assert.*;

import com.miritix.treadmill.pub.util.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlayerTest extends MusicTest {

    @Test
    public void quickPlayerPreloadsTheNextSongAndWrapsAround() throws Exception {
        song(1, 100, 0);
        song(2, 100, 0);
        MQuickPlayer player = new MQuickPlayer(RuntimeEnvironment.getApplication());
        player.setPaths(new ArrayList<>(Arrays.asList(link(1), link(2))));
        // as the play screens do: start when the active player is ready
        player.setOnPreparedListener(() -> {
            try {
                player.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        player.prepare();
        idle(0);
        assertSongs(1, 2);
        // next plays the preloaded song at once and preloads the first again
        for (int song : new int[]{2, 1, 2}) {
            player.next();
            idle(0);
            // 3 - song gives the other one of the two songs: after song 2 the preload is 1, and
            // after 1 it is 2, so the list of two wraps around.
            assertSongs(song, 3 - song);
        }
        player.destory();
    }

    @Test
    public void timerCountsOnlyWhileNotPaused() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        MTimer timer = new MTimer();
        timer.setCountdownFinishListener(fired::countDown);
        // The timer is paused before it is scheduled, so none of its ticks may count until
        // restart().
        timer.pause();
        timer.schedule(2000, 0);
        // ticks once a second in real time; paused ticks do not count
        assertFalse(fired.await(2500, TimeUnit.MILLISECONDS));
        timer.restart();
        // No time was counted while paused, so 2 s are still left after restart and nothing may
        // fire within 500 ms.
        assertFalse(fired.await(500, TimeUnit.MILLISECONDS));
        assertTrue(fired.await(5000, TimeUnit.MILLISECONDS));
        timer.cancel();
    }

    @Test
    public void timerFirstFiresAfterItsDelay() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        MTimer timer = new MTimer();
        timer.setCountdownFinishListener(fired::countDown);
        timer.schedule(1000, 0);
        // 500 ms is half of the 1000 ms delay, so the listener must not have fired yet.
        assertFalse(fired.await(500, TimeUnit.MILLISECONDS));
        assertTrue(fired.await(5000, TimeUnit.MILLISECONDS));
    }
}
