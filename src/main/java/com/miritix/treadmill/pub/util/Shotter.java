/*
 * Takes one screen shot with a media projection. startScreenShot mirrors the screen through a
 * virtual display into an ImageReader that holds one image. The first image delivered on the main
 * thread is turned into a bitmap. Then the capture is torn down, the file is written and the
 * listener is told. The Intent must be the result data of an allowed capture request, and each
 * startScreenShot call makes a new projection from it.
 */
package com.miritix.treadmill.pub.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * 截屏工具
 * Takes one screen shot through the media projection that the user allowed (the result data of the
 * screen capture request), saves it as screenshot.png in the app's external pictures folder, then
 * calls onFinish on the main thread.
 */
public class Shotter {
    private Context context;
    private Intent data;

    public Shotter(Context context, Intent data) {
        this.context = context;
        this.data = data;
    }

    public void startScreenShot(final OnShotListener listener) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, data);
        // With maxImages 1 the reader holds one image at a time, so the image is closed before the
        // reader is.
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        // AUTO_MIRROR makes the virtual display show the main screen at its own size and density,
        // so each frame reaching the reader is a picture of the screen.
        final VirtualDisplay display = projection.createVirtualDisplay("screen-shot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                // acquireLatestImage gives null when no new image is ready; the callback then just
                // waits for the next frame.
                if (image == null)
                    return;
                // A row of the image may be wider than the screen: cut the padding off.
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int pixelStride = plane.getPixelStride();
                // Example: 1080 pixels at 4 bytes each need 4320 bytes a row. A row stride of 4352
                // leaves 32 bytes of padding, so the first bitmap is 1080 + 32/4 = 1088 pixels
                // wide to match the buffer, and the second createBitmap crops it back to 1080.
                int rowPadding = plane.getRowStride() - pixelStride * width;
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                image.close();
                // The listener is removed and the display, reader and projection are released, so
                // only this first image is kept and later frames trigger nothing.
                imageReader.setOnImageAvailableListener(null, null);
                display.release();
                imageReader.close();
                projection.stop();
                // The write runs on the main thread, because the callback is posted through a
                // Handler on the main looper, and onFinish follows it.
                save(bitmap);
                if (listener != null)
                    listener.onFinish();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private void save(Bitmap bitmap) {
        // Every shot overwrites the same screenshot.png.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnShotListener {
        void onFinish();
    }
}
