package com.miritix.treadmill.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.miritix.treadmill.FakeApi;
import com.miritix.treadmill.R;
import com.miritix.treadmill.activity.LoginActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.connect.MHttpUrl;
import com.miritix.treadmill.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private FakeApi api;

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void weChatLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        api = new FakeApi().answer("getLogo", "{\"code\":1,\"msg\":\"ok\",\"data\":\"" + MHttpUrl.HOST_NAME + "/files/logo.png\"}")
                .answer("/App/Base/callWechat", "{\"code\":1,\"msg\":\"Signed in\",\"data\":{\"user_id\":7}}");
        AppConstant.USERID = 0;// as the logout leaves it
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        LoginActivity login = controller.get();
        assertTrue(FakeApi.idleUntil(() -> api.last("/files/logo.png") != null));
        login.findViewById(R.id.wechat_layour).performClick();

        // WeChat answers the auth request by opening the app's WXEntryActivity, the way its SDK sends.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-42";
        resp.state = AppConstant.STATE;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());

        controller.pause().resume();
        assertTrue(FakeApi.idleUntil(() -> AppConstant.USERID == 7));
        assertEquals("wx-code-42", api.last("/App/Base/callWechat").get("code"));
        assertNull(WXEntryActivity.response);
        assertEquals(7, new AppConfig(app).getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
