/*
 * Drives the account screens against FakeApi, which answers each app request with the JSON
 * registered for it and records the fields that were sent. It covers WeChat sign-in from the login
 * screen, the settings switch and logout, binding a phone with its SMS countdown, and editing
 * nickname, sex, birthday and head picture. Every test starts from a getUser answer with an empty
 * mobile. Results go back to settings through receiveResult, after which settings asks for the
 * profile again.
 */
package com.miritix.treadmill.account;

import static com.miritix.treadmill.FakeApi.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.*;
import com.miritix.treadmill.pub.*;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.pub.dialog.SelectDayDialogTest;
import com.miritix.treadmill.pub.util.http.KiraHttp;
import com.miritix.treadmill.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

/** Jobs 2, 4, 5 and 6: WeChat login, settings, edit profile, bind phone. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String FILES = MHttpUrl.HOST_NAME + "/files/";
    /** xUtils caches images by url for the whole run: each test shows its own head. */
    private final String head = "/files/" + UUID.randomUUID() + ".png";
    /**
     * Profile template where %s is the mobile: an empty one shows the unbound state, and bindPhone
     * fills in a number once binding succeeds; sex 2 reads as Female.
     */
    private final String user = "{\"code\":1,\"msg\":\"ok\",\"data\":{\"user_id\":1,\"nickname\":\"Ann\",\"head_img\":\""
            + MHttpUrl.HOST_NAME + head + "\",\"mobile\":\"%s\",\"height\":170,\"sex\":2,\"birthday\":\"1990-05-12\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeApi api = new FakeApi().answer("getUser", String.format(user, ""));

    /**
     * Declared so that the field initialisers may throw checked exceptions, which Java allows only
     * when every constructor declares them.
     */
    public AccountTest() throws Exception {
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void weChatLogin() throws Exception {
        api.answer("getLogo", "{\"code\":1,\"msg\":\"ok\",\"data\":\"" + FILES + "logo-login.png\"}")
                .answer("/App/Base/callWechat", "{\"code\":1,\"msg\":\"Signed in\",\"data\":{\"user_id\":7}}");
        // With no user id, the login screen stays up instead of forwarding to the main screen.
        AppConstant.USERID = 0;// as the logout leaves it
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        LoginActivity login = controller.get();
        // The logo url comes from getLogo; waiting for that fetch means the screen has finished
        // loading before the WeChat button is pressed.
        assertTrue(FakeApi.idleUntil(() -> api.last("/files/logo-login.png") != null));
        click(login, R.id.wechat_layour);

        // WeChat answers by opening the app's WXEntryActivity, the way its SDK sends.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-42";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // The SDK's send must succeed and start WXEntryActivity, which takes the answer and closes
        // itself at once.
        assertTrue(MMessageActV2.send(app, args));
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());

        // The login screen is resumed, as it would be on coming back from WeChat, before the test
        // waits for the sign-in.
        controller.pause().resume();
        assertTrue(FakeApi.idleUntil(() -> AppConstant.USERID == 7));
        // Checks in one line that the WeChat code reached callWechat and that the returned id 7
        // was saved to AppConfig.
        assertEquals("wx-code-42 7", api.last("/App/Base/callWechat").get("code") + " " + new AppConfig(app).getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void settings() {
        KiraHttp.saveCookie(app, "PHPSESSID:abc");
        SettingActivity settings = openSettings();
        // The default getUser answer has no mobile, so the phone row shows the to_bind text.
        assertEquals(settings.getString(R.string.to_bind), text(settings, R.id.phone_text));

        click(settings, R.id.switch_img);
        assertTrue(new AppConfig(app).isOn());

        click(settings, R.id.loginout_btn);
        // Logout zeroes both the in-memory and the saved user id and empties the cookie, which is
        // why the expected string ends in a space.
        assertEquals("0 0 ", AppConstant.USERID + " " + new AppConfig(app).getUserId() + " " + KiraHttp.getCookie(app));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen opens with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays beneath
        // it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void bindPhone() {
        api.answer("sendSms", "{\"code\":1,\"msg\":\"Code sent\",\"data\":null}")
                .answer("bindMobile", "{\"code\":1,\"msg\":\"Phone bound\",\"data\":{\"user_id\":1}}");
        SettingActivity settings = openSettings();
        click(settings, R.id.phone_layout);
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, started.intent).setup().get();

        Button codeBtn = bind.findViewById(R.id.code_btn);
        // Validation order: with both fields blank the phone is asked for first, and the code is
        // asked for once a phone is typed.
        click(bind, R.id.post_btn);
        assertEquals(bind.getString(R.string.input_phone), ShadowToast.getTextOfLatestToast());
        edit(bind, R.id.phone_edit, "13800000000");
        click(bind, R.id.post_btn);
        assertEquals(bind.getString(R.string.input_code), ShadowToast.getTextOfLatestToast());

        codeBtn.performClick();
        // The button counts down from 60, with the re_send text after the number.
        assertTrue(FakeApi.idleUntil(() -> codeBtn.getText().toString().equals("60" + bind.getString(R.string.re_send))));
        assertEquals("13800000000", api.last("sendSms").get("mobile"));
        assertFalse(codeBtn.performClick());// locked while counting
        // Sixty-one seconds of looper time run out the 60-second countdown and bring back the
        // get_code label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(bind.getString(R.string.get_code), codeBtn.getText().toString());

        // From here getUser returns the bound number, so the settings screen can show it after its
        // refresh.
        api.answer("getUser", String.format(user, "13800000000"));
        edit(bind, R.id.code_edit, "123456");
        click(bind, R.id.post_btn);
        assertTrue(FakeApi.idleUntil(bind::isFinishing));
        Map<String, String> sent = api.last("bindMobile");
        // user_id 1 is AppConstant.USERID as the start left it.
        assertEquals("13800000000 123456 1", sent.get("mobile") + " " + sent.get("code") + " " + sent.get("user_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // Hands the OK result back to settings, which reloads the profile and then shows the
        // number.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(FakeApi.idleUntil(() -> text(settings, R.id.phone_text).equals("13800000000")));
    }

    @Test
    public void editProfile() throws Exception {
        String url = FILES + "head/1_9.jpg";
        // updateHeadimg returns the uploaded picture's url, which userSet later sends as head_img.
        api.answer("updateHeadimg", "{\"code\":1,\"msg\":\"Head uploaded\",\"data\":{\"pic_url\":\"" + url + "\"}}")
                .answer("userSet", "{\"code\":1,\"msg\":\"Profile saved\",\"data\":null}");
        SettingActivity settings = openSettings();
        click(settings, R.id.person_layout);
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        ReviseImfActivity revise = Robolectric.buildActivity(ReviseImfActivity.class, started.intent).setup().get();
        EditText nickname = revise.findViewById(R.id.nickname_edit);
        assertTrue(FakeApi.idleUntil(() -> nickname.getText().toString().equals("Ann")));
        // The three views read 170, Female and the birthday from the default getUser answer.
        assertEquals("170 Female 1990-05-12", text(revise, R.id.high_edit, R.id.sex_text, R.id.born_text));

        click(revise, R.id.sex_layout);
        popupButton(R.id.pop_btn1).performClick();// male
        assertEquals("Male", text(revise, R.id.sex_text));
        click(revise, R.id.born_layout);
        // Turns the month wheel of the date dialog; the confirm tap below writes the picked date
        // back to the screen.
        SelectDayDialogTest.spin((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.month_wheel), -4);
        ShadowDialog.getLatestDialog().findViewById(R.id.post_text).performClick();
        assertEquals("1990-02-06", text(revise, R.id.born_text));

        // The picked picture is cropped into a file, which is uploaded.
        click(revise, R.id.head_layout);
        popupButton(R.id.pop_btn2).performClick();
        IntentForResult album = shadowOf(revise).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(revise).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(revise).getNextStartedActivityForResult();
        // The crop request works on the picked picture and names its output file through
        // EXTRA_OUTPUT.
        assertEquals(picked, crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 500 by 500 JPEG at the crop's output path, because the app uploads that file
        // once the crop reports OK.
        Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(out.getPath()));
        shadowOf(revise).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // Waits for the upload of the cropped file, whose imgfile field is recorded as
        // file:head.jpg.
        assertTrue(FakeApi.idleUntil(() -> api.last("updateHeadimg") != null && api.last("updateHeadimg").get("imgfile").equals("file:head.jpg")));

        nickname.setText("Anna");
        click(revise, R.id.title_right_text);
        assertTrue(FakeApi.idleUntil(revise::isFinishing));
        Map<String, String> saved = api.last("userSet");
        // sex goes out as 1 after Male was picked, head_img is the url that updateHeadimg
        // returned, and birthday is the date from the dialog.
        assertEquals("Anna " + url + " 170 1 1990-02-06", saved.get("nickname") + " " + saved.get("head_img") + " "
                + saved.get("height") + " " + saved.get("sex") + " " + saved.get("birthday"));
        assertEquals(Activity.RESULT_OK, shadowOf(revise).getResultCode());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        // After the OK result, settings asks for the profile again, so the latest request is
        // getUser.
        assertTrue(FakeApi.idleUntil(() -> api.requests.get(api.requests.size() - 1).get("call").equals("getUser")));
    }

    /** The settings screen once it has shown the profile (the head is fetched then). */
    private SettingActivity openSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        assertTrue(FakeApi.idleUntil(() -> api.last(head) != null));
        return settings;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void edit(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private View popupButton(int id) {
        // Robolectric tracks the latest popup window shown anywhere in the app; it must still be
        // showing for its buttons to be meaningful.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }
}
