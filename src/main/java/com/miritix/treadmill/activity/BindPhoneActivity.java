/*
 * Binds a phone number to the account in two steps: the code button requests a verification code
 * for the typed number, and the post button sends the number together with the code typed back.
 * After a code request succeeds, the code button loses its click listener and shows a countdown,
 * and the counter's finish callback restores its text and listener. A successful bind returns
 * RESULT_OK to the caller and closes the screen.
 */
package com.miritix.treadmill.activity;

import android.os.Bundle;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.result.LoginResult;
import com.miritix.treadmill.pub.result.Result;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.TimeCounter;
import com.kira.kiralibrary.tools.ViewTools;

public class BindPhoneActivity extends MyActivityBase {
    private TimeCounter counter;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bind_phone);
    }

    @Override
    public void initModule() {
        setBackBtn();
        setMyTitle(getString(R.string.bind_phone));
        ViewTools.setViewClickListener(this, R.id.code_btn, this);
        ViewTools.setViewClickListener(this, R.id.post_btn, this);
    }

    @Override
    public void initData() {
        // The counter is built here and given its listeners in setSpecialListener, so this method
        // must run before that one.
        counter = new TimeCounter(60);
    }

    @Override
    public void setSpecialListener() {
        counter.setOnCountingListener(new TimeCounter.OnCountingListener() {
            @Override
            public void onCounting(int currentTime) {
                // The label shows 60 minus currentTime followed by re_send. The 60 matches the
                // value the counter was built with.
                ViewTools.setStringToButton(BindPhoneActivity.this, R.id.code_btn, 60 - currentTime + getString(R.string.re_send));
            }
        });
        counter.setCountDownFinishListener(new TimeCounter.CountDownFinishListener() {
            @Override
            public void onCountDownFinish() {
                ViewTools.setStringToButton(BindPhoneActivity.this, R.id.code_btn, getString(R.string.get_code));
                // The listener removed in success() is put back only here, so the button stays
                // inert until the countdown ends.
                ViewTools.setViewClickListener(BindPhoneActivity.this, R.id.code_btn, BindPhoneActivity.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_btn:
                String phone = ViewTools.getStringFromEdittext(this, R.id.phone_edit);
                // Only an empty field is rejected; no format check is made here.
                if (phone.equals("")) {
                    showShortToast(getString(R.string.input_phone));
                    return;
                }
                showDialog();
                connect.sendMessage(phone, this);
                break;
            case R.id.post_btn:
                String phone2 = ViewTools.getStringFromEdittext(this, R.id.phone_edit);
                if (phone2.equals("")) {
                    showShortToast(getString(R.string.input_phone));
                    return;
                }
                String code = ViewTools.getStringFromEdittext(this, R.id.code_edit);
                if (code.equals("")) {
                    showShortToast(getString(R.string.input_code));
                    return;
                }
                showDialog();
                connect.bindPhone(phone2, code, this);
                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String s) {
        switch (requestCode) {
            case MConnect.SEND_MESSAGE:
                try {
                    // The dialog is closed before parsing, so it also closes when the reply cannot
                    // be parsed.
                    dismissDialog();
                    Result result = MGson.fromJson(s, Result.class);
                    showShortToast(result.getMsg());
                    if (result.getCode() == 1) {
                        // The countdown starts and the button goes inert only on code 1. On
                        // failure the server message is shown and the button stays usable.
                        counter.setCountDown();
                        ViewTools.setViewClickListener(this, R.id.code_btn, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.BIND_PHONE:
                try {
                    dismissDialog();
                    LoginResult result = MGson.fromJson(s, LoginResult.class);
                    showShortToast(result.getMsg());
                    if (result.getCode() == 1) {
                        // RESULT_OK tells the launching activity that the bind worked. On any
                        // other code the screen stays open and shows the server's message.
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }
        super.success(requestCode, s);
    }
}
