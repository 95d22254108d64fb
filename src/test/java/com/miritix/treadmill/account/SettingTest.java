package com.miritix.treadmill.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.LoginActivity;
import com.miritix.treadmill.activity.SettingActivity;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.pub.util.http.KiraHttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private FakeApi api;

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void settings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        api = new FakeApi().answer("getUser", "{\"code\":1,\"msg\":\"ok\",\"data\":{\"user_id\":1,\"nickname\":\"Ann\",\"head_img\":\""
                + MHttpUrl.HOST_NAME + "/files/head1.png\",\"mobile\":\"\",\"height\":170,\"sex\":2,\"birthday\":\"1990-05-12\"}}");
        KiraHttp.saveCookie(app, "PHPSESSID:abc");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        assertTrue(FakeApi.idleUntil(() -> api.last("/files/head1.png") != null));
        assertEquals(settings.getString(R.string.to_bind), ((TextView) settings.findViewById(R.id.phone_text)).getText().toString());

        ImageView switchImg = settings.findViewById(R.id.switch_img);
        switchImg.performClick();
        assertTrue(new AppConfig(app).isOn());
        assertEquals(R.mipmap.switch_on, shadowOf(switchImg.getDrawable()).getCreatedFromResId());

        settings.findViewById(R.id.loginout_btn).performClick();
        assertEquals(0, AppConstant.USERID);
        assertEquals(0, new AppConfig(app).getUserId());
        assertEquals("", KiraHttp.getCookie(app));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }
}
