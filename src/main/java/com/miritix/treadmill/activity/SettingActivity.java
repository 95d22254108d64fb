/*
 * Settings screen. It shows the head image and bound phone number fetched from the server, keeps
 * an on/off switch saved in AppConfig, and opens profile editing and phone binding. It also offers
 * a share dialog for recommending the app, and logout. initModule creates the share dialog before
 * initData fills it, so the two must run in that order. When the profile screen returns RESULT_OK
 * under PERSON_CODE, this screen reports RESULT_OK to its own caller and reloads the profile.
 */
package com.miritix.treadmill.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.ShareDialog;
import com.miritix.treadmill.pub.result.PersonImfResult;
import com.miritix.treadmill.pub.util.ActivityEntrance;
import com.miritix.treadmill.pub.util.http.KiraHttp;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.PictureUtil;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;

/**
 * @description: 设置页
 */
public class SettingActivity extends MyActivityBase {
    /**
     * In-memory switch state, loaded from AppConfig in initData and written back on each toggle.
     */
    private boolean isOn;
    private AppConfig config;
    private ShareDialog dialog;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
    }

    @Override
    public void initModule() {
        setBackBtn();
        setMyTitle(getString(R.string.setting));
        ViewTools.setViewClickListener(this, R.id.person_layout, this);
        ViewTools.setViewClickListener(this, R.id.phone_layout, this);
        ViewTools.setViewClickListener(this, R.id.switch_img, this);
        ViewTools.setViewClickListener(this, R.id.loginout_btn, this);
        ViewTools.setViewClickListener(this, R.id.post_btn, this);
        // The dialog is created here so that initData can give it the share data.
        dialog = new ShareDialog(getActivity());
    }

    @Override
    public void initData() {
        config = new AppConfig(this);
        // The saved state is read before the first onSwitch, so the switch image matches it when
        // the screen opens.
        isOn = config.isOn();
        onSwitch();
        byte[] img = PictureUtil.getByteFromResource(this, R.mipmap.ic_launcher);
        // The launcher icon is turned into bytes and passed to the share dialog together with the
        // app name.
        dialog.setShareData(getString(R.string.app_name), "https://www.pgyer.com/r63c", null, getString(R.string.app_name), img);
        getData();
    }

    private void getData() {
        showDialog();
        connect.getPersonImf(this);
    }

    @Override
    public void setSpecialListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_layout://个人信息
                entrance.toReviseImfActivity();
                break;
            case R.id.phone_layout://绑定手机
                entrance.toBindPhoneActivity();
                break;
            case R.id.switch_img://开关
                // Flips the state, the same as isOn = !isOn. The new value is saved before the
                // image is redrawn.
                if (isOn) {//如果开
                    isOn = false;//点击后关
                } else {//如果关
                    isOn = true;//点击后开
                }
                config.saveOn(isOn);
                onSwitch();
                break;
            case R.id.loginout_btn://退出登录
                // Logout sets the user id to 0 in memory and in storage and clears the cookies. It
                // then goes to LoginActivity through UsualTools and closes this screen.
                AppConstant.USERID = 0;
                AppConfig appConfig = new AppConfig(this);
                appConfig.saveUserId(AppConstant.USERID);
                KiraHttp.clearCookie(this);//清空cookie
                UsualTools.loginOut(this, LoginActivity.class, null);
                finish();
                break;
            case R.id.post_btn://推荐好友
                dialog.show();
                break;
        }
        super.onClick(v);
    }

    private void onSwitch() {
        if (isOn) {//开
            ViewTools.setImageViewBackround(this, R.id.switch_img, R.mipmap.switch_on);
        } else {//关
            ViewTools.setImageViewBackround(this, R.id.switch_img, R.mipmap.switch_off);
        }
    }

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode) {
            case MConnect.PERSON_IMF://获取用户信息
                dismissDialog();
                try {
                    PersonImfResult personImfResult = MGson.fromJson(result, PersonImfResult.class);
                    if (personImfResult.getCode() == 1) {
                        PersonImfResult.DataBean dataBean = personImfResult.getData();
                        fb.display(findViewById(R.id.head_img), dataBean.getHead_img());
                        // An empty mobile number shows the to_bind prompt instead. A null number
                        // throws here and ends in the data-error toast.
                        if (dataBean.getMobile().equals("")) {
                            ViewTools.setStringToTextView(this, R.id.phone_text, getString(R.string.to_bind));
                        } else {
                            ViewTools.setStringToTextView(this, R.id.phone_text, dataBean.getMobile());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }
        super.success(requestCode, result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ActivityEntrance.PERSON_CODE:
                    // Passes RESULT_OK on so the caller also learns the profile changed, then
                    // reloads the head image and phone.
                    setResult(RESULT_OK);
                    getData();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
