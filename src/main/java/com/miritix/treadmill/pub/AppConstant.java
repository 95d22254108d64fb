/*
 * Holds mutable static values shared across the app. MyApplication sets USERID at startup, and the
 * other fields start with fixed defaults.
 */
package com.miritix.treadmill.pub;

public class AppConstant {
    //用户id
    public static int USERID=0;
    public static String STATE="treadmill";
    //wx的appid
    public static String WX_APPID ="YOUR_WX_APPID";
    //蓝牙连接状态
    public static boolean IS_CONNECT =false;
    //头像url
    public static String HEAD_URL="";
    public static boolean IS_SINGLE_VERSION =false;
}
