/*
 * Base fragment that builds its view through the abstract onCreateView(LayoutInflater) and, by
 * default, keeps that view to return again later. Each onCreateView call creates fresh navigation
 * and connection helpers. The user-visible hint is tracked so that toasts and showDialog act only
 * while the fragment is visible. An optional startListener runs after the view is first built in
 * reuse mode. The HTTP callback leaves success empty, and fail shows a network error and hides the
 * dialog.
 */
package com.miritix.treadmill.pub.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.util.ActivityEntrance;
import com.miritix.treadmill.pub.util.http.KiraHttp;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.MJsonUtil;
import com.kira.kiralibrary.tools.UsualTools;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义一些公用的方法
 * <p>
 * 1.所有fragment都是最优写法 采用复用布局
 * 2.定义通用的方法，提示框、加载框
 * 3.重写设置标题
 */

public abstract class MyFragmentBase extends Fragment implements View.OnClickListener, KiraHttp.HttpCallback {
    private View view;
    /**
     * Defaults to false. setReViewAble only takes effect if it is called before the view is
     * created.
     */
    private boolean reViewAble;
    private ProgressDialog dialog;
    public FinalBitmap fb;
    /**
     * Starts true, so messages are shown until setUserVisibleHint reports otherwise.
     */
    private boolean isVisiable = true;
    private startListener listener;
    public ActivityEntrance entrance;
    public MConnect connect;

    /**
     * With reViewAble false, the view, fb and dialog are built once and reused. With it true, the
     * view and dialog are built on every call, and fb is not created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        entrance=new ActivityEntrance(getContext());
        connect=new MConnect(getContext());
        if (reViewAble) {
            dialog = Mdialog.createProgressDialog(getActivity());
            // The dialog is rebuilt on every call here, so any custom message set with
            // setDialogMessage must be set again afterwards.
            view = onCreateView(inflater);
        } else {
            if (view == null) {
                fb = FinalBitmap.create(getActivity());
                dialog = Mdialog.createProgressDialog(getActivity());
                view = onCreateView(inflater);
                if (listener != null) {
                    listener.start();
                }
            } else {
                // 复用已有布局，先从原父布局中移除
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        }
        return view;
    }

    public void setMyTitle(View v, String title) {
    }

    public abstract View onCreateView(LayoutInflater inflater);

    public void setReViewAble(boolean reViewAble) {
        this.reViewAble = reViewAble;
    }
    public interface startListener{
        void start();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isVisiable = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void success(int requestCode, String response) {

    }

    @Override
    public void fail(int requestType, int errorCode, String url) {
        showNetErrorToast();
        dismissDialog();
    }

    public void setDialogMessage(String string) {
        // dialog stays null until onCreateView has run, so calling this earlier throws.
        dialog.setMessage(string);
    }

    public boolean isFragmentVisible() {
        return isVisiable;
    }

    public void showShortToast(String string) {
        if (isVisiable) {
            if (getActivity() != null) {
                UsualTools.showShortToast(getActivity(), string);
            }
        }
    }

    public void showDataErrorToast() {
        if (isVisiable) {
            UsualTools.showDataErrorToast(getActivity());
        }
    }

    public void showNetErrorToast() {
        if (isVisiable) {
            UsualTools.showNetErrorToast(getActivity());
        }
    }

    public void showDialog() {
        if (isVisiable) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        // Unlike showDialog, this ignores visibility, so a shown dialog can still be closed after
        // the fragment is hidden.
        dialog.dismiss();
    }

    public void setStartCallback(startListener listener) {
        this.listener = listener;
    }

    public void sPM(String msg) {
        UsualTools.showPrintMsg(msg);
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
            // Parses as the activity version does, joining the "error" array with newlines into
            // one toast. This path skips the visibility check that showShortToast applies.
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
                UsualTools.showShortToast(getActivity(), str);
            }
        } catch (JSONException e) {
            UsualTools.showDataErrorToast(getActivity());
        }
    }

    public boolean isPowerLogin() {
        // Returns true when the stored token is the empty string.
        return KiraHttp.getToken(getContext()).equals("");
    }
}
