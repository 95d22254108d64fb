package com.miritix.treadmill.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.ReviseImfActivity;
import com.miritix.treadmill.activity.SettingActivity;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.pub.dialog.SelectDayDialogTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReviseImfTest {
    private FakeApi api;

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void editProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String head = MHttpUrl.HOST_NAME + "/files/head/1_9.jpg";
        api = new FakeApi().answer("getUser", "{\"code\":1,\"msg\":\"ok\",\"data\":{\"user_id\":1,\"nickname\":\"Ann\",\"head_img\":\""
                        + MHttpUrl.HOST_NAME + "/files/head1.png\",\"mobile\":\"\",\"height\":170,\"sex\":2,\"birthday\":\"1990-05-12\"}}")
                .answer("updateHeadimg", "{\"code\":1,\"msg\":\"Head uploaded\",\"data\":{\"pic_url\":\"" + head + "\"}}")
                .answer("userSet", "{\"code\":1,\"msg\":\"Profile saved\",\"data\":null}");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        settings.findViewById(R.id.person_layout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        ReviseImfActivity revise = Robolectric.buildActivity(ReviseImfActivity.class, started.intent).setup().get();
        EditText nickname = revise.findViewById(R.id.nickname_edit);
        assertTrue(FakeApi.idleUntil(() -> nickname.getText().toString().equals("Ann")));
        assertEquals("170", ((EditText) revise.findViewById(R.id.high_edit)).getText().toString());
        assertEquals(revise.getString(R.string.female), text(revise, R.id.sex_text));
        assertEquals("1990-05-12", text(revise, R.id.born_text));

        revise.findViewById(R.id.sex_layout).performClick();
        popupButton(app, R.id.pop_btn1).performClick();// male
        revise.findViewById(R.id.born_layout).performClick();
        SelectDayDialogTest.spin((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.month_wheel), -4);
        ShadowDialog.getLatestDialog().findViewById(R.id.post_text).performClick();
        assertEquals("1990-02-06", text(revise, R.id.born_text));

        // Camera: the photo lands in the requested place and goes to the crop.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        revise.findViewById(R.id.head_layout).performClick();
        popupButton(app, R.id.pop_btn1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(revise).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        shadowOf(revise).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(revise).getNextStartedActivityForResult().intent.getData());

        // Album: the picked picture is cropped into a file, which is uploaded.
        revise.findViewById(R.id.head_layout).performClick();
        popupButton(app, R.id.pop_btn2).performClick();
        ShadowActivity.IntentForResult album = shadowOf(revise).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(revise).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(revise).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(new File(out.getPath()))) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(revise).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) revise.findViewById(R.id.head_img)).getDrawable());
        assertTrue(FakeApi.idleUntil(() -> api.last("updateHeadimg") != null));
        assertEquals("file:head.jpg", api.last("updateHeadimg").get("imgfile"));

        nickname.setText("Anna");
        int loads = count("getUser");
        revise.findViewById(R.id.title_right_text).performClick();
        assertTrue(FakeApi.idleUntil(revise::isFinishing));
        Map<String, String> saved = api.last("userSet");
        assertEquals("Anna", saved.get("nickname"));
        assertEquals(head, saved.get("head_img"));
        assertEquals("170", saved.get("height"));
        assertEquals("1", saved.get("sex"));
        assertEquals("1990-02-06", saved.get("birthday"));
        assertEquals(Activity.RESULT_OK, shadowOf(revise).getResultCode());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(FakeApi.idleUntil(() -> count("getUser") > loads));
    }

    private int count(String call) {
        return (int) api.requests.stream().filter(r -> call.equals(r.get("call"))).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View popupButton(Application app, int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }
}
