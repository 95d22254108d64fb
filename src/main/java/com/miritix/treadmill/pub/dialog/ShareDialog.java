/*
 * Offers WeChat sharing from a styled dialog. The two share entries send either a bitmap or a web
 * link and then close the dialog, while tapping the outer layout only closes it. setShareData
 * supplies the link fields and thumbnail bytes and switches to link mode; without it, the bitmap
 * given to setShareBitmap is shared. onNewIntent and onActivityResult are entry points for the
 * host activity to forward its callbacks.
 */
package com.miritix.treadmill.pub.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConstant;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;
import com.kira.sharelibrary.share.MQQShare;
import com.kira.sharelibrary.share.MWeChatShare;
import com.kira.sharelibrary.share.MWeiboShare;
import com.tencent.tauth.Tencent;

public class ShareDialog implements View.OnClickListener {
    private Activity activity;
    private View view;
    private final Dialog dialog;

    private String title;
    private String shareUrl;
    private String shareImg;
    private String content;
    private byte[] shareByte;
    private Bitmap shareBitmap;

    private MQQShare qqShare;
    private Tencent tencent;
    private MWeiboShare weiboShare;
    private int shareType;

    public ShareDialog(Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_share, null);
        dialog = Mdialog.createMyViewAndStyleDialog(activity, R.style.my_style_dialog, view);

        ViewTools.setViewClickListener(view, R.id.dialog_layout, this);
        // The content layout gets this listener too, but onClick has no case for it, so taps there
        // neither share nor dismiss.
        ViewTools.setViewClickListener(view, R.id.content_layout, this);
        ViewTools.setViewClickListener(view, R.id.wx_layout, this);
        ViewTools.setViewClickListener(view, R.id.circle_layout, this);
    }

    public void setShareData(String title, String shareUrl, String shareImg, String content, byte[] shareByte) {
        this.title = title;
        this.shareUrl = shareUrl;
        this.shareImg = shareImg;
        this.content = content;
        this.shareByte = shareByte;
        // The same bytes are decoded into shareBitmap, so a later setShareBitmap call replaces
        // that image but not the thumbnail bytes used for links.
        this.shareBitmap = BitmapFactory.decodeByteArray(shareByte, 0, shareByte.length);
        // shareType 1 selects the link branch in shareToWeChat.
        shareType = 1;
    }

    public void setShareBitmap(Bitmap shareBitmap) {
        this.shareBitmap = shareBitmap;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_layout:
                dismiss();
                break;
            case R.id.circle_layout:
                // The circle entry passes 1 and the wx entry passes 0 as the target type given to
                // the share library.
                shareToWeChat(1);
                dismiss();
                break;
            case R.id.wx_layout:
                shareToWeChat(0);
                dismiss();
                break;
        }
    }


    private void shareToWeChat(int type) {
        MWeChatShare weChatShare = new MWeChatShare(activity);
        // shareType is 0 until setShareData runs, and in that state shareBitmap is sent as an
        // image. Any other value sends the URL with the title, content and thumbnail bytes.
        if (shareType == 0) {
            weChatShare.shareImg(AppConstant.WX_APPID, shareBitmap, type);
        } else {
            weChatShare.sendWxUrl(AppConstant.WX_APPID, shareUrl, title, content, shareByte, type);
        }
    }

    public void onNewIntent(Intent intent) {
        UsualTools.showPrintMsg("onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        tencent.onActivityResult(requestCode, resultCode, data);
    }
}
