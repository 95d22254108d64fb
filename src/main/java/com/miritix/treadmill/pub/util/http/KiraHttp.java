/*
 * Wraps the xUtils HTTP client so screens can send form POSTs, plain GETs and byte downloads with
 * the login session attached. connect and its overloads call setHeader first, which copies the
 * xUtils cookie store into a SharedPreferences snapshot and then turns that snapshot into Cookie
 * headers. Responses go back through HttpCallback or DownloadCallback, with error text parsed into
 * a numeric code and a body. A successful POST body is also checked for the logged-out code, which
 * resets the stored user and cookies. clearCookie and the token helpers share the same preference
 * files.
 */
package com.miritix.treadmill.pub.util.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritix.treadmill.activity.LoginActivity;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.kira.kiralibrary.tools.MJsonUtil;
import com.kira.kiralibrary.tools.UsualTools;

import java.net.HttpCookie;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public class KiraHttp {

    /**
     * Names of the two SharedPreferences files: TOKEN keeps its value under the key "token", and
     * COOKIE keeps the cookie snapshot under "namesAndKeysString".
     */
    private static String TOKEN = "TOKEN";                //保存token
    private static String COOKIE = "COOKIE";              //保存cookie

    /**
     * http方式连接服务器
     *
     * @param context     上下文参数
     * @param url         请求地址
     * @param requestCode 请求代码
     * @param param       请求参数
     * @param callback    请求回调
     */
    public static void connect(final Context context, final String url, final int requestCode, KiraParams param, final HttpCallback callback) {

        // A null param is replaced by an empty KiraParams so the URL and headers can still be set;
        // a caller-supplied param is changed in place.
        if (param == null) {
            param = new KiraParams();
        }

        param.setUri(url);
        //传输格式
        param.setMultipart(true);
        //设置请求头
        setHeader(context, param);

        // Sent as POST; with multipart set above, the body parameters go out as a multipart form.
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                UsualTools.showPrintMsg("onSuccess url:" + url);
                UsualTools.showPrintMsg("onSuccess requestCode:" + requestCode);
                UsualTools.showPrintMsg("onSuccess result:" + result);
                callback.success(requestCode, result);

                // Runs after callback.success, so the caller always gets the body first, even when
                // this then logs the user out.
                isLoginOut(context, result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                UsualTools.showPrintMsg("onError url:" + url);
                UsualTools.showPrintMsg("onError result:" + ex.toString());

                /*
                 * 出错内容形如 "...errorCode: xxx, result: ..."
                 * 须解析出错误码与错误内容供功能处理
                 */
                int errorCode = 0;
                String result = null;

                // The error text is split on ", " into at most three pieces and then each piece on
                // ": ", the result piece only on its first one, so the body stays whole. For example
                // "...errorCode: 500, result: {...}" gives errorCode 500 and result "{...}". If a
                // part is absent, errorCode stays 0 and result stays null.
                String errorMsg = ex.toString();
                String[] errorMsgs = errorMsg.split(", ", 3);
                for (String eMsg : errorMsgs) {
                    if (eMsg.contains("errorCode") && eMsg.contains(": ")) {
                        String[] temps = eMsg.split(": ");
                        errorCode = Integer.parseInt(temps[1]);
                    }

                    if (eMsg.contains("result") && eMsg.contains(": ")) {
                        String[] temps = eMsg.split(": ", 2);
                        result = temps[1];
                    }
                }
                // fail runs once per error; when the text holds neither part, it gets errorCode 0
                // and result null.
                callback.fail(requestCode, errorCode, result);
            }

            // Cancelled requests are ignored here, so neither success nor fail is called for them.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * http方式连接服务器
     *
     * @param context     上下文参数
     * @param url         请求地址
     * @param requestCode 请求代码
     * @param callback    请求回调
     */
    public static void connect(Context context, final String url, final int requestCode, final HttpCallback callback) {
        // The GET overload always builds fresh params, so only the URL and Cookie headers are
        // sent, and its success path does not check for the logged-out code.
        KiraParams param = new KiraParams();
        param.setUri(url);
        //传输格式
        param.setMultipart(true);
        //设置请求头
        setHeader(context, param);

        x.http().get(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                UsualTools.showPrintMsg("onSuccess url:" + url);
                UsualTools.showPrintMsg("onSuccess requestCode:" + requestCode);
                UsualTools.showPrintMsg("onSuccess result:" + result);

                callback.success(requestCode, result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                UsualTools.showPrintMsg("onError url:" + url);
                UsualTools.showPrintMsg("onError result:" + ex.toString());

                /*
                 * 出错内容形如 "...errorCode: xxx, result: ..."
                 * 须解析出错误码与错误内容供功能处理
                 */

                int errorCode = 0;
                String result = null;

                String errorMsg = ex.toString();
                // Same parsing as the POST overload: the code comes from the text after the first
                // separator, the body from its piece split only once.
                String[] errorMsgs = errorMsg.split(", ", 3);
                for (String eMsg : errorMsgs) {
                    if (eMsg.contains("errorCode") && eMsg.contains(": ")) {
                        String[] temps = eMsg.split(": ");
                        errorCode = Integer.parseInt(temps[1]);
                    }

                    if (eMsg.contains("result") && eMsg.contains(": ")) {
                        String[] temps = eMsg.split(": ", 2);
                        result = temps[1];
                    }
                }
                callback.fail(requestCode, errorCode, result);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * 下载文件
     */
    public static void download(Context context, final String url, final DownloadCallback callback) {
        // Downloads skip setHeader, so no Cookie headers are sent, and the body is delivered as
        // raw bytes.
        KiraParams param = new KiraParams();
        param.setUri(url);

        x.http().get(param, new Callback.CommonCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                UsualTools.showPrintMsg("onSuccess url:" + url);

                callback.doanloadSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                UsualTools.showPrintMsg("onError url:" + url);
                UsualTools.showPrintMsg("onError result:" + ex.toString());

                /*
                 * 出错内容形如 "...errorCode: xxx, result: ..."
                 * 须解析出错误码与错误内容供功能处理
                 */

                int errorCode = 0;
                String result = null;

                String errorMsg = ex.toString();
                String[] errorMsgs = errorMsg.split(", ", 3);
                for (String eMsg : errorMsgs) {
                    if (eMsg.contains("errorCode") && eMsg.contains(": ")) {
                        String[] temps = eMsg.split(": ");
                        errorCode = Integer.parseInt(temps[1]);
                    }

                    if (eMsg.contains("result") && eMsg.contains(": ")) {
                        String[] temps = eMsg.split(": ", 2);
                        result = temps[1];
                    }
                }
                // There is no request code here; failures carry only the parsed code and text.
                callback.doanloadFail(errorCode, result);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 设置请求头
     */
    public static void setHeader(Context context, KiraParams param) {

        // When the xUtils store holds cookies, snapshot them as "name:value,name:value".
        // For example, cookies a=1 and b=2 give "a:1,b:2". An empty store leaves the previous
        // snapshot untouched.
        DbCookieStore dbCookieStore = DbCookieStore.INSTANCE;
        List<HttpCookie> cookieList = dbCookieStore.getCookies();
        if (cookieList.size() != 0) {
            //返回值不为空
            String namesAndKeysString = "";
            for (HttpCookie c : cookieList) {
                String name = c.getName();
                String key = c.getValue();
                if (namesAndKeysString.equals("")) {
                    namesAndKeysString = name + ":" + key;
                } else {
                    namesAndKeysString += "," + name + ":" + key;
                }
            }
            KiraHttp.saveCookie(context, namesAndKeysString);
        }

        // Always read the saved snapshot back and add one Cookie header per pair, so
        // headers come from the saved copy even when the store is empty.
        String namesAndKeysString = KiraHttp.getCookie(context);

        // An empty snapshot (never saved, or emptied by clearCookie) adds no headers at all.
        if (!namesAndKeysString.equals("")) {
            String[] namesAndKeysC = namesAndKeysString.split(",");
            for (String name_keyString : namesAndKeysC) {
                // The -1 limit keeps a trailing empty value, so "a:" yields name a and value ""
                // rather than a one-element array with no index 1.
                String[] name_key = name_keyString.split(":", -1);
                String name = name_key[0];
                String key = name_key[1];

                // Each pair becomes its own header: the snapshot "a:1,b:2" adds Cookie: a=1 and
                // Cookie: b=2.
                param.addHeader("Cookie", name + "=" + key);
            }
        }
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences sp = context.getSharedPreferences(TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("token", token);
        // apply writes to disk in the background, but SharedPreferences updates its in-memory copy
        // at once, so getToken right after sees the new value.
        ed.apply();
    }

    public static String getToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TOKEN, Context.MODE_PRIVATE);
        // Returns "" when no token was ever saved or after clearCookie.
        return sp.getString("token", "");
    }

    public static void saveCookie(Context context, String namesAndKeysString) {
        SharedPreferences sp = context.getSharedPreferences(COOKIE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("namesAndKeysString", namesAndKeysString);
        ed.apply();
    }

    public static String getCookie(Context context) {
        SharedPreferences sp = context.getSharedPreferences(COOKIE, Context.MODE_PRIVATE);
        return sp.getString("namesAndKeysString", "");
    }

    public static boolean isHasCookie() {
        DbCookieStore dbCookieStore = DbCookieStore.INSTANCE;
        // Looks only at the live xUtils store, not the saved snapshot, so it can return false
        // while setHeader still sends saved cookies.
        List<HttpCookie> cookieList = dbCookieStore.getCookies();
        if (cookieList.size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 退出登录清除cookie
     */
    public static void clearCookie(Context context) {
        //clear cookie
        DbCookieStore dbCookieStore = DbCookieStore.INSTANCE;
        // Both copies must be cleared: setHeader rewrites the snapshot only when the store is
        // non-empty, so emptying the store alone would leave the old cookies being sent from the
        // snapshot.
        dbCookieStore.removeAll();
        KiraHttp.saveToken(context, "");
        KiraHttp.saveCookie(context, "");
    }

    /**
     * 判断用户是否已登录（错误编码）
     */
    private static boolean isLoginOut(Context context, String result) {
        boolean isOut = false;
        try {
            // The body must parse as a JSON object; otherwise the JSONException is printed and the
            // method returns false.
            JSONObject jo = new JSONObject(result);
            int code = MJsonUtil.getInt(jo, "code");
            // On code 666666 the user id is set to 0 in memory and in AppConfig, the token and
            // cookies are cleared, and UsualTools.loginOut is given LoginActivity.
            if (code == 666666) {
                AppConstant.USERID = 0;
                AppConfig appConfig = new AppConfig(context);
                appConfig.saveUserId(AppConstant.USERID);
                //clear cookie
                clearCookie(context);
                UsualTools.loginOut(context, LoginActivity.class, null);

                isOut = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // True only when the logout branch above ran.
        return isOut;
    }

    /**
     * requestCode is passed back unchanged so one callback can tell its requests apart; in fail,
     * errorCode 0 and result null mean the error text held no such parts.
     */
    public interface HttpCallback {
        void success(int requestCode, String result);

        void fail(int requestCode, int errorCode, String result);
    }

    /**
     * Download results: the whole response as bytes on success, or the parsed code and text on
     * failure.
     */
    public interface DownloadCallback {
        void doanloadSuccess(byte[] content);

        void doanloadFail(int errorCode, String result);
    }
}
