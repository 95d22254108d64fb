/*
 * Base activity that sets up shared helpers and fixes the order in which subclasses build their
 * screen. onCreate makes the status bar transparent and creates the image loader, navigation
 * helper, progress dialog and connection helper. It also reads the launching intent's bundle and
 * locks landscape orientation. It then calls onCreateView, initModule, initData and
 * setSpecialListener in that order. Subclasses also get title bar helpers, toast shortcuts,
 * display of JSON error responses and registration for device-service broadcasts. As a
 * KiraHttp.HttpCallback it leaves success empty, and on fail it hides the dialog and shows a
 * network error.
 */
package com.miritix.treadmill.pub.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.util.ActivityEntrance;
import com.miritix.treadmill.pub.util.http.KiraHttp;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.MJsonUtil;
import com.kira.kiralibrary.tools.PictureUtil;
import com.kira.kiralibrary.tools.StatusBarUtil;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义一些基本操作和基本方法的抽象类
 * 1.包括 通用dialog FinalBitmap set get参数
 * 2.初始化
 * 3.title的设置
 */

public abstract class MyActivityBase  extends AppCompatActivity implements View.OnClickListener,KiraHttp.HttpCallback {
    public FinalBitmap fb;
    private ProgressDialog dialog;
    public Bundle bundle;
    public ActivityEntrance entrance;
    public MConnect connect;
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTransparent(MyActivityBase.this);
        // These fields are assigned before the subclass hooks below run, so the hooks can use
        // them. The dialog must also exist before setDialogMessage is called a few lines down.
        fb = FinalBitmap.create(this);
        entrance=new ActivityEntrance(this);
        dialog = Mdialog.createProgressDialog(this);
        bundle = UsualTools.getIntentBundle(this);
        setDialogMessage(getString(R.string.requesting));
        connect=new MConnect(getActivity());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Subclasses rely on this order: views exist once onCreateView returns, so initModule,
        // initData and setSpecialListener can look them up.
        onCreateView(savedInstanceState);
        initModule();
        initData();
        setSpecialListener();
    }
    public abstract void onCreateView(Bundle savedInstanceState);
    public abstract void initModule();
    public abstract void initData();
    public abstract void setSpecialListener();

    public Activity getActivity(){
        return this;
    }

    /**
     * 回退
     */
    public ImageView setBackBtn(){
        // Expects the current layout to contain title_left_btn. Without it, findViewById returns
        // null and setOnClickListener throws.
        ImageView backbtn=(ImageView)findViewById(R.id.title_left_btn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.gc();
                onBackPressed();
            }
        });
        ViewTools.setImageViewBackround(this,R.id.title_left_btn,R.mipmap.nav_icon_back);
        return backbtn;
    }
    /**
     * 右边按钮
     */
    public TextView setRightButton(String name){
        // The text view gets this activity as its click listener, so a subclass handles the tap by
        // overriding onClick.
        TextView btn=ViewTools.setStringToTextView(this,R.id.title_right_text,name);
        btn.setOnClickListener(this);
        return btn;
    }
    //设置右按钮图标
    public ImageView setRightButton(int id){
        ImageView rightBtn=(ImageView)findViewById(R.id.title_right_btn);
        rightBtn.setOnClickListener(this);
        // id is a resource id that is decoded into a bitmap, rather than set directly as an image
        // resource.
        Bitmap bt = PictureUtil.readBitMap(this,id);
        rightBtn.setImageBitmap(bt);//设置图标;
        return rightBtn;

    }
    /**
     * 设置标题名称
     * @param title
     */
    public void setMyTitle(String title){
        ViewTools.setStringToTextView(this, R.id.title_text, title);
    }
    public  void setMyTitle2(String title){
        setMyTitle(title);
        ViewTools.setTextViewTextColor(this,R.id.title_text,getResources().getColor(R.color.theme_white));
    }
    /**
     * 网络数据请求失败后的错误提示信息
     *
     * @param response
     */
    public void showError(String response) {
        JSONArray array;
        try {
            String str = "";
            // Expects a JSON object whose "error" field is an array of messages. For example,
            // ["a","b"] produces one toast reading "a\nb". An empty array shows nothing, and text
            // that fails JSON parsing shows the generic data error.
            array = MJsonUtil.getJSONArray(new JSONObject(response), "error");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    str = array.getString(i);
                } else {
                    str += "\n" + array.getString(i);
                }
            }
            if (!str.equals("")) {
                UsualTools.showShortToast(this, str);
            }
        } catch (JSONException e) {
            UsualTools.showDataErrorToast(this);
        }
    }

    /**
     * Registers a receiver for the device service's broadcasts. RECEIVER_NOT_EXPORTED keeps other
     * apps' broadcasts out.
     */
    public void addDeviceReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
        // RECEIVER_NOT_EXPORTED exists only from API 33 on, so older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    public void sPM(String msg) {
        UsualTools.showPrintMsg(msg);
    }

    public void showShortToast(String string) {
        UsualTools.showShortToast(this, string);
    }

    public void showDataErrorToast() {
        UsualTools.showDataErrorToast(this);
    }

    public void showNetErrorToast() {
        UsualTools.showNetErrorToast(this);
    }
    public void setDialogMessage(String string) {
        dialog.setMessage(string);
    }

    public void showDialog() {
        dialog.show();
    }
    /**
     * 点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Empty by default; subclasses override it to handle responses.
     */
    @Override
    public void success(int requestCode, String response) {

    }

    @Override
    public void fail(int requestType, int errorCode, String url) {
        // The progress dialog is dismissed before the toast, so a failed request does not leave it
        // on screen.
        dismissDialog();
        showNetErrorToast();
    }

    public void cancelByOutTime() {

    }
    public void dismissDialog() {
        dialog.dismiss();
    }
}
