/*
 * Runs Shotter's whole screen capture under native graphics. It hands over a projection token,
 * starts the shot, and checks that a virtual display named "screen-shot" appears. It then draws
 * one red frame into the reader that LastReader recorded and idles the main looper. By then the
 * listener must have run, the projection must be stopped, the virtual display must be gone, and a
 * screen-sized PNG, red at its bottom-right pixel, must be saved in the app's pictures directory.
 */
package com.miritix.treadmill.pub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric has no media-projection service and mirrors no screen into a virtual display: the
 * test hands over a projection token and draws the one frame the display would deliver into the
 * reader Shotter made (native graphics: real ImageReader buffers).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShotterTest.LastReader.class)
public class ShotterTest {

    /** Remembers the ImageReader whose surface was handed out last. */
    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
    public static class LastReader extends ShadowNativeImageReader {
        /**
         * Static, so the test method can reach the reader the shadow instance saw; each getSurface
         * call overwrites it.
         */
        static ImageReader last;

        @Implementation
        @Override
        protected Surface getSurface() {
            // realImageReader is the shadow's field holding the ImageReader it shadows, which is
            // the reader Shotter created.
            last = ReflectionHelpers.getField(this, "realImageReader");
            return super.getSurface();
        }
    }

    @After
    public void clearOverrides() {
        // Compatibility overrides are global to the process, so they are cleared after each test.
        Compatibility.clearOverrides();
    }

    @Test
    public void screenShotIsSavedThenListenerCalledAndProjectionReleased() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] stopped = {false};
        Binder token = new Binder();
        // The Binder carries a local IMediaProjection; its stop() sets the flag, which lets the
        // test see that Shotter released the projection.
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public void stop() {
                stopped[0] = true;
            }
        }, IMediaProjection.Stub.DESCRIPTOR);
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // The app targets SDK 33: the "register a callback first" rule (since SDK 34) is off for it.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        final boolean[] finished = {false};
        new Shotter(activity, data).startScreenShot(() -> finished[0] = true);
        DisplayManager displays = activity.getSystemService(DisplayManager.class);
        // Index 0 is the default display, so the virtual display Shotter made is the second entry.
        assertEquals("screen-shot", displays.getDisplays()[1].getName());

        // The same surface the reader gave to the virtual display; posting a canvas on it queues
        // an image the reader can hand to Shotter.
        Surface surface = LastReader.last.getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        // The image arrives through work queued on the main looper, so the save, the listener and
        // the release have happened only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(finished[0]);
        assertTrue(stopped[0]);
        // Only the default display is left, so the virtual display was released after the frame
        // was saved.
        assertEquals(1, displays.getDisplays().length);
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot.png");
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, shot.getWidth());
        assertEquals(screen.heightPixels, shot.getHeight());
        // The bottom-right pixel is red, so the drawn frame covers the whole saved image and is
        // not limited to one corner of it.
        assertEquals(Color.RED, shot.getPixel(screen.widthPixels - 1, screen.heightPixels - 1));
    }
}
