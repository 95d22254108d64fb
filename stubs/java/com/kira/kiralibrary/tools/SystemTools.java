// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.tools;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Head photo from the camera or the album, then cropped. The answers reach the activity's
 * onActivityResult: 1001 the camera photo (in imageUri), 1002 the picked image (data.getData()),
 * 1003 the crop (in the file HEAD_PATH).
 */
public class SystemTools {
    private static final int CAMERA_CODE = 1001;
    private static final int ALBUM_CODE = 1002;
    private static final int CROP_CODE = 1003;
    /** The file the last crop writes. */
    public static String HEAD_PATH;
    /** Where the last camera photo goes. */
    public static Uri imageUri;

    /**
     * Opens the camera; the photo lands in imageUri. Without the camera permission it asks for it
     * first (request 1001), and the next tap opens the camera.
     */
    public static void takePhoto(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);
            return;
        }
        imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, CAMERA_CODE);
    }

    /**
     * Opens the album to pick an image.
     */
    public static void getImageUrlFromPhone(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, ALBUM_CODE);
    }

    /**
     * Crops uri to outputX x outputY as a JPEG named fileName in the app's files folder, which
     * HEAD_PATH then names.
     */
    public static void cropImageUri(Activity activity, Uri uri, int outputX, int outputY, String fileName) {
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        File file = new File(dir, fileName);
        HEAD_PATH = file.getPath();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, CROP_CODE);
    }
}
