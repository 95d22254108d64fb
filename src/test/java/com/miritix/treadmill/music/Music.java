package com.miritix.treadmill.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.miritix.treadmill.pub.connect.MHttpUrl;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The music tests' part of Android: songs the media player knows (ShadowMediaPlayer), the players
 * the app creates, their playback rate, and the network type.
 */
public class Music {
    /** Every MediaPlayer the app created in this test, in order. */
    public final List<MediaPlayer> players = new ArrayList<>();

    public Music() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Song n (1-based) as the server lists it: duration in s, bpm; the player knows its link. */
    public static String song(int n, int sec, int bpm) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link(n)), new ShadowMediaPlayer.MediaInfo(sec * 1000, 0));
        return "{\"song_id\":" + n + ",\"song_title\":\"Title" + n + "\",\"song_author\":\"Singer" + n
                + "\",\"song_cover\":\"" + MHttpUrl.HOST_NAME + "/cover" + n + ".png\",\"song_link\":\"" + link(n)
                + "\",\"song_duration\":" + sec + ",\"song_bpm\":" + bpm + "}";
    }

    public static String link(int n) {
        return MHttpUrl.HOST_NAME + "/song" + n + ".mp3";
    }

    /** The number of the song being played, 0 when none plays. */
    public int playing() {
        return number(player(ShadowMediaPlayer.State.STARTED));
    }

    /** The number of the song loaded, prepared and not started: the song preloaded. */
    public int preloaded() {
        return number(player(ShadowMediaPlayer.State.PREPARED));
    }

    private static int number(MediaPlayer p) {
        for (int n = 1; p != null && n < 10; n++) {
            if (DataSource.toDataSource(link(n)).equals(shadowOf(p).getDataSource())) {
                return n;
            }
        }
        return 0;
    }

    public float rate() {
        PlaybackParams params = ((RateShadow) Shadow.extract(player(ShadowMediaPlayer.State.STARTED))).params;
        return params == null ? 1f : params.getSpeed();
    }

    private MediaPlayer player(ShadowMediaPlayer.State state) {
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == state) {
                return p;
            }
        }
        return null;
    }

    /** Opens the screen that from started last, as Android would. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** MediaPlayer with its playback rate kept (Robolectric's own shadow drops it). */
    @Implements(MediaPlayer.class)
    public static class RateShadow extends ShadowMediaPlayer {
        PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }
}
