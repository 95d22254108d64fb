package com.miritix.treadmill.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.miritix.treadmill.pub.AppConstant;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调页面
 * WeChat opens this activity with its answer. A successful sign-in answer is kept in response for
 * LoginActivity, which reads its code on resume and clears it; every answer closes this page.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static SendAuth.Resp response;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, AppConstant.WX_APPID);
        // An intent that is not WeChat's answer has nothing to show.
        if (!api.handleIntent(getIntent(), this))
            finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK && baseResp instanceof SendAuth.Resp)
            response = (SendAuth.Resp) baseResp;
        finish();
    }
}
