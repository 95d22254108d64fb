/*
 * Shared Robolectric set-up for the music tests. Each test gets a new FakeApi, which is stopped
 * afterwards. Every MediaPlayer the app creates is collected, so helpers can find the one started
 * or prepared by its shadow state. song both registers a link's duration with the media shadow and
 * returns the song's JSON as the server lists it, and number maps a player back to its song by
 * that link. Other helpers broadcast treadmill readings, switch the network to Wi-Fi, build
 * bundles, open the screens started last and advance the main looper clock. RateShadow keeps the
 * playback params so rate can read the speed.
 */
package com.miritix.treadmill.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.net.*;
import android.os.*;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.pub.entity.DataEntity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The music tests' server (FakeApi) and Android: songs, media players and their rate, network type. */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicTest {
    protected FakeApi api;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpMusic() throws Exception {
        api = new FakeApi();
        // The listener runs for each MediaPlayer created, so players holds all of them in creation
        // order for this test instance.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Song n as the server lists it (duration in s, bpm); the media player knows its link. */
    static String song(int n, int sec, int bpm) {
        // Duration is given in ms with no preparation delay, so a 180 s song ends 180000 ms after
        // it starts on the looper clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link(n)), new ShadowMediaPlayer.MediaInfo(sec * 1000, 0));
        return "{\"song_id\":" + n + ",\"song_title\":\"Title" + n + "\",\"song_author\":\"Singer" + n
                + "\",\"song_cover\":\"" + MHttpUrl.HOST_NAME + "/cover" + n + ".png\",\"song_link\":\"" + link(n)
                + "\",\"song_duration\":" + sec + ",\"song_bpm\":" + bpm + "}";
    }

    static String songs(String... songs) {
        return "{\"code\":1,\"data\":[" + String.join(",", songs) + "]}";
    }

    static String favourites(String... songs) {
        return "{\"code\":1,\"data\":{\"favor_list\":[" + String.join(",", songs) + "]}}";
    }

    static String link(int n) {
        return MHttpUrl.HOST_NAME + "/song" + n + ".mp3";
    }

    /** The song playing and the one preloaded (loaded, not started), 0 for none. */
    void assertSongs(int playing, int preloaded) {
        // Comparing both values as one string puts both numbers in a failure message.
        assertEquals(playing + " " + preloaded, playing() + " " + number(player(State.PREPARED)));
    }

    int playing() {
        return number(player(State.STARTED));
    }

    float rate() {
        PlaybackParams params = ((RateShadow) Shadow.extract(player(State.STARTED))).params;
        // No params recorded means the rate was never set, which reads as normal speed, 1.
        return params == null ? 1f : params.getSpeed();
    }

    private static int number(MediaPlayer p) {
        int n = 9;
        // Links are tried from song 9 down to song 1. A player whose source matches none ends at n
        // = 0, so only songs 1 to 9 can be told apart.
        while (p != null && n > 0 && !DataSource.toDataSource(link(n)).equals(shadowOf(p).getDataSource())) {
            n--;
        }
        return p == null ? 0 : n;
    }

    private MediaPlayer player(State state) {
        // The first player in creation order with that state, or null.
        return players.stream().filter(p -> shadowOf(p).getState() == state).findFirst().orElse(null);
    }

    /** A reading as the treadmill's service hands it to the screens. */
    static void treadmill(int sec, float km, long kcal, float speed, int cadence) {
        DataEntity data = new DataEntity();
        data.setTime(sec);
        data.setDistance(km);
        data.setCalorie(kcal);
        data.setSpeed(speed);
        data.setFrequency(cadence);
        // The same broadcast the treadmill service sends, with command 15 and the reading in
        // "data".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("TREADMILL_DEVICE_SERVICE_BOARDCAST")
                .putExtra("command", 15).putExtra("data", data));
        // idle(0) runs the queued receivers without moving the clock.
        idle(0);
    }

    /** The phone on Wi-Fi (Robolectric's default network is mobile data). */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static Bundle bundle(String... keysAndValues) {
        Bundle b = new Bundle();
        // Arguments come in key, value pairs, and every value is parsed as an int. An odd count or
        // a non-numeric value throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putInt(keysAndValues[i], Integer.parseInt(keysAndValues[i + 1]));
        }
        return b;
    }

    /** The screen started last, which must be a cls. */
    static Intent started(Activity from, Class<?> cls) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
        // can be checked only once. With none started, next is null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen started last, as Android would. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // The screen is built from the exact intent that was started, so it sees the same extras.
        return Robolectric.buildActivity(cls, started(from, cls)).setup();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> cls, Bundle bundle) {
        return Robolectric.buildActivity(cls, new Intent().putExtra("bundle", bundle)).setup();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the looper lets whatever the click posted take effect before the caller asserts.
        idle(0);
    }

    static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A screen's private state, where only real time would show it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** MediaPlayer with its playback rate kept (Robolectric's own shadow drops it). */
    @Implements(MediaPlayer.class)
    public static class RateShadow extends ShadowMediaPlayer {
        public PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // The params are only stored here; nothing is passed on to ShadowMediaPlayer.
            this.params = params;
        }
    }
}
