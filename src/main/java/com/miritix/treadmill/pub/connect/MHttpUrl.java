/*
 * Holds the server base address, the socket endpoint and the per-request paths that MConnect joins
 * to HOST_NAME by plain string concatenation.
 */
package com.miritix.treadmill.pub.connect;

public class MHttpUrl {
    /**
     * Read once, when the class is initialized, from the system property treadmill.host, with the
     * built-in default as fallback; setting the property later has no effect. No slash is added
     * when a path is joined, so a value ending in a slash yields a double slash.
     */
    public static final String HOST_NAME = System.getProperty("treadmill.host", "http://app-server.example");

    /**
     * Also read once at class initialization, from treadmill.socket with a fallback; the port
     * below is a fixed constant that no property can change.
     */
    public static final String SOCKET_ADDRESS = System.getProperty("treadmill.socket", "http://203.0.113.10");//socket地址
    public static final int SOCKET_PORT = 8222;//socket端口号

    public static final String API = "/api";
    /**
     * Each path starts with a slash and is appended directly to HOST_NAME. Many entries share one
     * value, and in MConnect those requests differ only by their api_name and fields.
     */
    public static final String SEND_MESSAGE = "/App/Personal/api"; // 发送短信
    /**
     * The only path used by a single request.
     */
    public static final String LOGIN = "/App/Base/callWechat";// 登陆
    public static final String PERSON_IMF = "/App/Personal/api";// 获取个人信息
    public static final String REVISE_IMF = "/App/Personal/api";// 修改个人信息
    public static final String UPDATE_HEAD = "/App/Personal/api";// 更新头像
    public static final String BIND_PHONE = "/App/Personal/api";// 绑定手机
    public static final String UPDATE_MUSIC = "/App/Personal/api";// 获取音乐列表
    public static final String BACKUP_MUSIC_LIST = "/App/Personal/api";// 获取收藏歌曲列表
    public static final String CHECK_BACKUP_STATE = "/App/Personal/api";// 获取歌曲收藏状态
    public static final String BACKUP_MUSIC = "/App/Personal/api";//收藏歌曲
    public static final String RANKING_LIST = "/App/Runinfo/api";//获取本周公里排行榜
    public static final String KILO_LIST = "/App/Runinfo/api";//获取公里记录
    public static final String TIME_LIST = "/App/Runinfo/api";//获取时长记录
    public static final String QUANTITY_LIST = "/App/Runinfo/api";// 获取卡路里记录
    public static final String MATCH_LIST = "/App/Game/api";// 获取对战列表
    public static final String CREATE_MATCH = "/App/Game/api";// 创建对战
    public static final String JOIN_MATCH = "/App/Game/api";// 加入对战
    public static final String OUT_MATCH = "/App/Game/api";// 撤销对战
    public static final String CHECK_MATCH_STATE = "/App/Game/api";// 查询对战状态
    public static final String BING_DEVICE = "/App/Personal/api";// 绑定设备
    public static final String ALL_DEVICE = "/App/Personal/api";// 获取当前可用设备列表
    public static final String HISTORY_DEVICE = "/App/Personal/api";// 获取历史设备列表
    public static final String LOGIN_LOGO = "/App/Game/api";// 登录会动logo
    public static final String UPLOAD_RESULT = "/App/Game/api";// 上传行程结果
    public static final String STATISTICS_DATA = "/App/Runinfo/api";// 统计数据
}
