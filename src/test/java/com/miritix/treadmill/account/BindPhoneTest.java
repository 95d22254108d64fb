package com.miritix.treadmill.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.BindPhoneActivity;
import com.miritix.treadmill.activity.SettingActivity;
import com.miritix.treadmill.pub.connect.MHttpUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    private static final String USER = "{\"code\":1,\"msg\":\"ok\",\"data\":{\"user_id\":1,\"nickname\":\"Ann\",\"head_img\":\""
            + MHttpUrl.HOST_NAME + "/files/head1.png\",\"mobile\":\"%s\",\"height\":170,\"sex\":2,\"birthday\":\"1990-05-12\"}}";
    private FakeApi api;

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void bindPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        api = new FakeApi().answer("getUser", String.format(USER, ""))
                .answer("sendSms", "{\"code\":1,\"msg\":\"Code sent\",\"data\":null}")
                .answer("bindMobile", "{\"code\":1,\"msg\":\"Phone bound\",\"data\":{\"user_id\":1}}");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        assertTrue(FakeApi.idleUntil(() -> api.last("/files/head1.png") != null));
        settings.findViewById(R.id.phone_layout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, started.intent).setup().get();

        Button codeBtn = bind.findViewById(R.id.code_btn);
        bind.findViewById(R.id.post_btn).performClick();
        assertEquals(bind.getString(R.string.input_phone), ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.phone_edit)).setText("13800000000");
        bind.findViewById(R.id.post_btn).performClick();
        assertEquals(bind.getString(R.string.input_code), ShadowToast.getTextOfLatestToast());

        codeBtn.performClick();
        assertTrue(FakeApi.idleUntil(() -> codeBtn.getText().toString().equals("60" + bind.getString(R.string.re_send))));
        assertEquals("Code sent", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000000", api.last("sendSms").get("mobile"));
        assertFalse(codeBtn.performClick());// locked while counting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59" + bind.getString(R.string.re_send), codeBtn.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(bind.getString(R.string.get_code), codeBtn.getText().toString());
        assertTrue(codeBtn.hasOnClickListeners());

        api.answer("getUser", String.format(USER, "13800000000"));
        ((EditText) bind.findViewById(R.id.code_edit)).setText("123456");
        bind.findViewById(R.id.post_btn).performClick();
        assertTrue(FakeApi.idleUntil(bind::isFinishing));
        Map<String, String> sent = api.last("bindMobile");
        assertEquals("13800000000", sent.get("mobile"));
        assertEquals("123456", sent.get("code"));
        assertEquals("1", sent.get("user_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        TextView phone = settings.findViewById(R.id.phone_text);
        assertTrue(FakeApi.idleUntil(() -> phone.getText().toString().equals("13800000000")));
    }
}
