// Stand-in for the maker's sharelibrary, not served by any registry: only the members this app
// calls, handing on to the WeChat open SDK.
package com.kira.sharelibrary.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares to WeChat. type 0 sends to a chat, type 1 to moments.
 */
public class MWeChatShare {
    /** Width of the thumbnail sent with an image. */
    private static final int THUMB_SIZE = 150;
    private Activity activity;

    public MWeChatShare(Activity activity) {
        this.activity = activity;
    }

    public void shareImg(String appId, Bitmap bitmap, int type) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        int thumbHeight = Math.max(1, THUMB_SIZE * bitmap.getHeight() / Math.max(1, bitmap.getWidth()));
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, thumbHeight, true));
        send(appId, "img", msg, type);
    }

    public void sendWxUrl(String appId, String url, String title, String content, byte[] thumb, int type) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        msg.thumbData = thumb;
        send(appId, "webpage", msg, type);
    }

    private void send(String appId, String kind, WXMediaMessage msg, int type) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = kind + System.currentTimeMillis();
        req.message = msg;
        req.scene = type == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
