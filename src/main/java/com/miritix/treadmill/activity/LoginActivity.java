/*
 * Runs the WeChat sign-in screen. In the single version it goes straight to the main screen;
 * otherwise it registers the WeChat API, skips ahead when a user id is already held, and asks the
 * server for a logo. The WeChat button sends an auth request. A pending response found in
 * WXEntryActivity's static field on resume has its code sent to the server through connect.login.
 * success() then stores the returned user id in AppConstant and AppConfig and opens the main
 * screen.
 */
package com.miritix.treadmill.activity;

import android.os.Bundle;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.result.LoginLogoResult;
import com.miritix.treadmill.pub.result.LoginResult;
import com.miritix.treadmill.wxapi.WXEntryActivity;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.ViewTools;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginActivity extends MyActivityBase {
    /**
     * Created and registered in initData only outside the single version, and onClick's WeChat
     * button relies on it.
     */
    private IWXAPI api;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void initModule() {
        ViewTools.setViewClickListener(this, R.id.wechat_layour, this);
    }

    @Override
    public void initData() {
        // The single version has no account step, so this screen closes at once.
        if (AppConstant.IS_SINGLE_VERSION) {
            entrance.toMainActivity();
            finish();
        } else {
            api = WXAPIFactory.createWXAPI(LoginActivity.this, AppConstant.WX_APPID, false);
            api.registerApp(AppConstant.WX_APPID);
            // A nonzero USERID counts as already signed in, and RESULT_OK tells the caller the
            // login step is done.
            if (AppConstant.USERID != 0) {
                entrance.toMainActivity();
                setResult(RESULT_OK);
                finish();
            }
            connect.getLoginLogo(this);
        }
    }

    @Override
    public void setSpecialListener() {
    }

    @Override
    protected void onResume() {
        sPM("onResume");
        // The response is read and then set to null, so a later resume cannot send the same code
        // to the server again.
        if (WXEntryActivity.response != null) {
            String code = WXEntryActivity.response.code;
            sPM("code:" + code);
            showDialog();
            connect.login(code, this);
            WXEntryActivity.response = null;
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wechat_layour:
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state value comes from AppConstant.STATE.
                req.state = AppConstant.STATE;
                api.sendReq(req);
                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode) {
            case MConnect.LOGIN:
                // The dialog opened in onResume is closed before parsing, so it also closes when
                // parsing throws.
                dismissDialog();
                try {
                    LoginResult parseResult = MGson.fromJson(result, LoginResult.class);
                    // The server message is shown whether or not the login succeeded, and only
                    // code 1 goes on.
                    showShortToast(parseResult.getMsg());
                    if (parseResult.getCode() == 1) {
                        AppConstant.USERID = parseResult.getData().getUser_id();
                        AppConfig appConfig = new AppConfig(this);
                        // The id goes into both the static AppConstant field and AppConfig.
                        appConfig.saveUserId(AppConstant.USERID);
                        entrance.toMainActivity();
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.LOGIN_LOGO:
                // Logo failures are only logged, with no toast, unlike a failed login.
                try {
                    LoginLogoResult parseResult = MGson.fromJson(result, LoginLogoResult.class);
                    if (parseResult.getCode() == 1) {
                        fb.display(findViewById(R.id.head_img), parseResult.getData());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        super.success(requestCode, result);
    }


}
