package com.miritix.treadmill.pub.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.miritix.treadmill.R;
import com.kira.kiralibrary.tools.SystemTools;

/**
 * 底部弹出的两项选择框（默认：拍照 / 相册），带取消
 * The first button takes a photo by default (it lands in SystemTools.imageUri, request 1001) until
 * setItemCameraClick replaces that; the second button runs the listener given to initPopWindow.
 * Any button closes the popup after its action.
 */
public class PopWindowUtil implements View.OnClickListener {
    private PopupWindow popupWindow;
    private Button btn1, btn2;
    private View.OnClickListener btn1Listener, btn2Listener;

    public PopWindowUtil(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_window, null);
        btn1 = (Button) view.findViewById(R.id.pop_btn1);
        btn2 = (Button) view.findViewById(R.id.pop_btn2);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        view.findViewById(R.id.pop_cancel_btn).setOnClickListener(this);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        btn1Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemTools.takePhoto(activity);
            }
        };
    }

    /**
     * @param listener 第二个按钮的点击事件
     */
    public void initPopWindow(View.OnClickListener listener) {
        btn2Listener = listener;
    }

    public void setItemCameraClick(View.OnClickListener listener) {
        btn1Listener = listener;
    }

    public void setBtn1Text(String text) {
        btn1.setText(text);
    }

    public void setBtn2Text(String text) {
        btn2.setText(text);
    }

    public void showPopWindow(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void hidePopWindow() {
        popupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == btn1 && btn1Listener != null)
            btn1Listener.onClick(v);
        else if (v == btn2 && btn2Listener != null)
            btn2Listener.onClick(v);
        hidePopWindow();
    }
}
