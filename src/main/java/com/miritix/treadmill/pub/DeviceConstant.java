/*
 * Defines the two broadcast action strings used between the device service and activities, plus
 * integer message codes for search, connection, per-user data and run-control events. The codes
 * take each value from 1 to 25 exactly once, though not in declaration order, so a receiver can
 * switch on them without clashes.
 */
package com.miritix.treadmill.pub;

public class DeviceConstant {
    //广播的类型，主要广播到activity的
    public static final String DEVICE_ACTIVITY_BOARDCAST  ="TREADMILL_DEVICE_ACTIVITY_BOARDCAST" ;
    //搜索设备
    public static final int SEARCH=1;
    //搜索失败
    public static final int SEARCH_FAIL=5;
    //销毁service
    public static final int SERVICE_DESTORY=2;
    //连接设备
    public static final int CONNECT=3;
    //断开设备
    public static final int DISCONNECT=4;
    //连接成功
    public static final int CONNECT_SUCCESS=6;
    //连接失败
    public static final int CONNECT_FAIL=7;
    //断开连接
    public static final int CONNECT_BREAK=8;


    //给指定用户发送数据列表
    public static final int SEND_LIST=9;
    //给指定用户绑定ID
    public static final int SEND_ID=10;
    //给指定用户解绑ID  (将设备上指定用户的数据清零或者删除）
    public static final int UNBIND_ID=11;
    //给指定用户发送设定跑步速度
    public static final int SEND_SPEED=12;
    //发送开始
    public static final int SEND_START=13;
    public static final int START=14;
    //收集数据
    public static final int DATA=15;
    //暂停
    public static final int PAUSE=16;
    //開始
    public static final int RESTART=17;
    //結束
    public static final int STOP=18;
    public static final int THREE=19;
    public static final int TWO=20;
    public static final int ONE=21;
    //发现服务
    public static final int DISCOVER_SERVICES=22;
    //加减速
    public static final int ADD_SPEED=24;
    /**
     * SUB_SPEED is 23 and ADD_SPEED is 24, so this pair is numbered opposite to its declaration
     * order. Always match on the names, never on the order.
     */
    public static final int SUB_SPEED=23;
    //广播的类型，主要广播到service的
    public static final String DEVICE_SERVICE_BOARDCAST="TREADMILL_DEVICE_SERVICE_BOARDCAST";
    //改变锁屏
    public static final int CHANGE_LOCK=25;
}
