/*
 * Builds and sends the app's server requests. Each public method fills a fresh KiraParams with an
 * api_name and its own fields. It then hands them to KiraHttp.connect with the constructor's
 * Context, a URL made from MHttpUrl.HOST_NAME plus a path, one of the int constants below and the
 * caller's callback. Only that Context is kept between calls, so the methods can be called in any
 * order. Methods that act for the current user read AppConstant.USERID when called, so it must be
 * set before they run.
 */
package com.miritix.treadmill.pub.connect;

import android.content.Context;

import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.util.http.KiraHttp;
import com.miritix.treadmill.pub.util.http.KiraParams;

import java.io.File;

public class MConnect {
    /**
     * Held for the life of this object and passed unchanged to every KiraHttp.connect call made
     * here.
     */
    private Context context;

    /**
     * Identifiers 1 to 25, each passed to KiraHttp.connect by exactly one method below, next to
     * that method's URL. getMusicList sends MUSIC_LIST but with the UPDATE_MUSIC path, and
     * bindDevice sends BING_DEVICE.
     */
    public static final int SEND_MESSAGE = 1; // 发送短信
    public static final int LOGIN = 2;// 登陆
    public static final int PERSON_IMF = 3;// 获取个人信息
    public static final int REVISE_IMF = 4; // 修改个人信息
    public static final int UPDATE_HEAD = 5;// 更新头像
    public static final int BIND_PHONE = 6; // 绑定手机
    public static final int MUSIC_LIST = 7;// 获取歌曲列表
    public static final int BACKUP_MUSIC_LIST = 8;// 获取收藏歌曲列表
    public static final int CHECK_BACKUP_STATE = 9;// 检测歌曲收藏状态
    public static final int BACKUP_MUSIC = 10;// 收藏歌曲
    public static final int RANKING_LIST = 11;// 获取本周公里排行榜
    public static final int KILO_LIST = 12;// 获取公里记录
    public static final int TIME_LIST = 13;// 获取时长记录
    public static final int QUANTITY_LIST = 14;// 获取卡路里记录
    public static final int MATCH_LIST = 15;// 获取对战列表
    public static final int CREATE_MATCH = 16;// 创建对战
    public static final int JOIN_MATCH = 17;// 加入对战
    public static final int OUT_MATCH = 18;// 撤销对战
    public static final int CHECK_MATCH_STATE = 19;// 查询对战状态
    public static final int BING_DEVICE = 20;// 绑定设备
    public static final int ALL_DEVICE = 21;// 获取当前可用设备列表
    public static final int HISTORY_DEVICE = 22;// 获取历史设备列表
    public static final int LOGIN_LOGO = 23;// 登录会动logo
    public static final int UPLOAD_RESULT = 24;// 上传结果
    public static final int STATISTICS_DATA = 25;// 获取统计数据

    /**
     * Only stores the Context; no request is sent until a method is called.
     */
    public MConnect(Context context) {
        this.context = context;
    }

    /**
     * 获取验证码:绑定手机
     */
    public void sendMessage(String mobile, KiraHttp.HttpCallback callback) {

        // Uses the same path as several profile and device calls; the api_name value sendSms is
        // what sets this request apart from them. The mobile string is sent as given, with no
        // format check.
        KiraParams params = new KiraParams();
        params.put("api_name", "sendSms");
        params.put("mobile", mobile);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.SEND_MESSAGE, SEND_MESSAGE, params,
                callback);
    }

    /**
     * 登陆
     */
    public void login(String code, KiraHttp.HttpCallback callback) {
        // Unlike every other method here, no api_name and no user id are sent. The request carries
        // only the code and goes to the LOGIN path, the only path not shared with another method.
        KiraParams params = new KiraParams();
        params.put("code", code);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.LOGIN, LOGIN, params,
                callback);
    }

    /**
     * 获取个人信息
     */
    public void getPersonImf(KiraHttp.HttpCallback callback) {

        KiraParams params = new KiraParams();
        params.put("api_name", "getUser");
        // The user id comes from AppConstant.USERID as it stands at call time, not from an
        // argument, and is sent under the key user_id.
        params.put("user_id", AppConstant.USERID);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.PERSON_IMF, PERSON_IMF, params,
                callback);
    }

    /**
     * 修改个人信息
     */
    public void revisePersonImf(String nickname, String head_img, int height, int sex, String birthday,
                                KiraHttp.HttpCallback callback) {

        // All five profile fields plus the user id are put on each call with no check on their
        // values; height and sex go as ints, birthday as the caller's string.
        KiraParams params = new KiraParams();
        params.put("api_name", "userSet");
        params.put("head_img", head_img);
        params.put("nickname", nickname);
        params.put("height", height);
        params.put("sex", sex);
        params.put("birthday", birthday);
        params.put("user_id", AppConstant.USERID);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.REVISE_IMF, REVISE_IMF, params,
                callback);

    }

    /**
     * 更新头像
     */
    public void updateHead(File imgfile, KiraHttp.HttpCallback callback) {

        KiraParams params = new KiraParams();
        params.put("api_name", "updateHeadimg");
        params.put("user_id", AppConstant.USERID);
        // The File object itself is put into the params, whereas every other method here puts only
        // strings and numbers.
        params.put("imgfile", imgfile);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.UPDATE_HEAD, UPDATE_HEAD, params,
                callback);
    }

    /**
     * 绑定手机
     */
    public void bindPhone(String mobile, String code, KiraHttp.HttpCallback callback) {

        KiraParams params = new KiraParams();
        // Sends the number and code together with the user id; the code is passed through
        // unchanged and not checked here.
        params.put("api_name", "bindMobile");
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("user_id", AppConstant.USERID);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.BIND_PHONE, BIND_PHONE, params,
                callback);
    }

    /**
     * 获取歌曲资源列表
     */
    public void getMusicList(int min, KiraHttp.HttpCallback callback) {
        // min is sent unchanged; no user id is sent, so the request does not depend on
        // AppConstant.USERID.
        KiraParams params = new KiraParams();
        params.put("api_name", "getMusic");
        params.put("min", min);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.UPDATE_MUSIC, MUSIC_LIST, params,
                callback);
    }

    /**
     * 获取收藏的歌曲
     */
    public void getMusicBackupList(KiraHttp.HttpCallback httpCallback) {
        // Favourites are looked up for AppConstant.USERID under the key user_id; no paging value
        // is sent.
        KiraParams params = new KiraParams();
        params.put("api_name", "myFavor");
        params.put("user_id", AppConstant.USERID);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.BACKUP_MUSIC_LIST, BACKUP_MUSIC_LIST, params,
                httpCallback);
    }

    /**
     * 检测歌曲收藏状态
     */
    public void checkBackupState(int song_id, KiraHttp.HttpCallback httpCallback) {

        KiraParams params = new KiraParams();
        params.put("api_name", "isFavor");
        params.put("song_id", song_id);
        params.put("user_id", AppConstant.USERID);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.CHECK_BACKUP_STATE, CHECK_BACKUP_STATE,
                params,
                httpCallback);
    }

    /**
     * 收藏歌曲/取消收藏
     */
    public void backupMusic(int song_id, int type, KiraHttp.HttpCallback httpCallback) {
        // type is forwarded as an int with no mapping, unlike the string mappings in
        // getStatisticsData, createMatch and uploadResult, so callers must pass the value the
        // server expects.
        KiraParams params = new KiraParams();
        params.put("api_name", "musicFavorSet");
        params.put("song_id", song_id);
        params.put("type", type);
        params.put("user_id", AppConstant.USERID);

        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.BACKUP_MUSIC, BACKUP_MUSIC, params,
                httpCallback);
    }

    /**
     * 获取本周公里排行榜
     */
    public void getRankingList(int page, KiraHttp.HttpCallback callback) {
        // page is sent unchanged with no range check, and no user id is sent.
        KiraParams params = new KiraParams();
        params.put("api_name", "weekList");
        params.put("page", page);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.RANKING_LIST, RANKING_LIST, params,
                callback);
    }

    /**
     * 获取公里记录
     */
    public void getKiloList(int user_id, KiraHttp.HttpCallback callback) {
        // Takes the user id as an argument instead of reading AppConstant.USERID, and sends it
        // under userid rather than user_id.
        KiraParams params = new KiraParams();
        params.put("api_name", "kiloList");
        params.put("userid", user_id);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.KILO_LIST, KILO_LIST, params,
                callback);
    }

    /**
     * 获取统计数据
     *
     * @param action 1:公里 2:时长 3:卡路里
     * @param date   1:日 2:月 3:年
     */
    public void getStatisticsData(int user_id, int action, int date, KiraHttp.HttpCallback callback) {
        // Like getKiloList, the user id comes from the argument and is sent under userid.
        KiraParams params = new KiraParams();
        params.put("api_name", "dateInfo");
        params.put("userid", user_id);
        // Maps action to the type string: 1 gives kilometer, 2 gives duration, 3 gives calorie.
        // Any other value matches no case, so type is left out of the request entirely.
        switch (action) {
            case 1:
                params.put("type", "kilometer");
                break;
            case 2:
                params.put("type", "duration");
                break;
            case 3:
                params.put("type", "calorie");
                break;
        }
        // date is mapped the same way. For example, action 2 with date 3 sends type=duration and
        // date=year, while date 0 sends no date field at all.
        switch (date) {
            case 1:
                params.put("date", "day");
                break;
            case 2:
                params.put("date", "month");
                break;
            case 3:
                params.put("date", "year");
                break;
        }

        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.STATISTICS_DATA, STATISTICS_DATA, params,
                callback);
    }


    /**
     * 获取时长记录
     */
    public void getTimeList(int user_id, KiraHttp.HttpCallback callback) {
        // Same shape as getKiloList, differing only in api_name and identifier; the user id again
        // comes from the argument.
        KiraParams params = new KiraParams();
        params.put("api_name", "timeList");
        params.put("userid", user_id);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.TIME_LIST, TIME_LIST, params,
                callback);
    }

    /**
     * 获取卡路里记录
     */
    public void getQuantityList(int user_id, KiraHttp.HttpCallback callback) {
        // Same shape as getKiloList and getTimeList, with calorieList as the api_name.
        KiraParams params = new KiraParams();
        params.put("api_name", "calorieList");
        params.put("userid", user_id);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.QUANTITY_LIST, QUANTITY_LIST, params,
                callback);
    }

    /**
     * 获取对战列表
     */
    public void getMatchList(int page, KiraHttp.HttpCallback callback) {
        // page is sent unchanged, and no user id is sent.
        KiraParams params = new KiraParams();
        params.put("api_name", "waitGameRoomList");
        params.put("page", page);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.MATCH_LIST, MATCH_LIST, params,
                callback);
    }

    /**
     * 创建对战
     *
     * @param game_mode 1:公里 2:时间
     * @param target    目标
     */
    public void createMatch(int game_mode, int target, KiraHttp.HttpCallback callback) {
        KiraParams params = new KiraParams();
        params.put("api_name", "addGameRoom");
        params.put("userid", AppConstant.USERID);
        // Only 1 gives kilo; every other value, including 2, 0 or negatives, gives min.
        if (game_mode == 1) {
            params.put("game_mode", "kilo");
        } else {
            params.put("game_mode", "min");
        }
        // target is sent as a plain int, with no conversion for the chosen mode.
        params.put("target", target);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.CREATE_MATCH, CREATE_MATCH, params,
                callback);
    }

    /**
     * 加入对战
     */
    public void joinMatch(int game_room_id, KiraHttp.HttpCallback callback) {
        // Joining and leaving send identical fields; only api_name and the identifier differ.
        KiraParams params = new KiraParams();
        params.put("api_name", "enterGameRoom");
        params.put("userid", AppConstant.USERID);
        params.put("game_room_id", game_room_id);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.JOIN_MATCH, JOIN_MATCH, params,
                callback);
    }

    /**
     * 退出对战
     */
    public void outMatch(int game_room_id, KiraHttp.HttpCallback callback) {
        // Same fields as joinMatch, with backGameRoom as the api_name.
        KiraParams params = new KiraParams();
        params.put("api_name", "backGameRoom");
        params.put("userid", AppConstant.USERID);
        params.put("game_room_id", game_room_id);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.OUT_MATCH, OUT_MATCH, params,
                callback);
    }

    /**
     * 查询用户是否创建或加入对战
     */
    public void checkMatchState(KiraHttp.HttpCallback callback) {
        // Sends only the user id, so the answer depends entirely on AppConstant.USERID at call
        // time.
        KiraParams params = new KiraParams();
        params.put("api_name", "getUserGameStatus");
        params.put("userid", AppConstant.USERID);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.CHECK_MATCH_STATE, CHECK_MATCH_STATE,
                params, callback);
    }

    /**
     * 绑定设备
     *
     * @param action       1:绑定
     * @param device_mac   设备mac地址
     * @param bindId       机器分配id
     */
    public void bindDevice(String device_title, int action, String device_mac, int bindId, KiraHttp.HttpCallback callback) {

        // action, device_mac and bindId are sent as given; bindId goes under the key bind_id.
        KiraParams params = new KiraParams();
        params.put("api_name", "bindDevice");
        params.put("user_id", AppConstant.USERID);
        params.put("device_title", device_title);
        params.put("action", action);
        params.put("device_mac", device_mac);
        params.put("bind_id", bindId);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.BING_DEVICE, BING_DEVICE, params,
                callback);
    }

    /**
     * 获取设备列表
     */
    public void getAllDevice(KiraHttp.HttpCallback callback) {
        // Sends only api_name, with no user id, so the result does not depend on who is signed in.
        KiraParams params = new KiraParams();
        params.put("api_name", "deviceList");

        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.ALL_DEVICE, ALL_DEVICE, params,
                callback);
    }

    /**
     * 获取历史设备
     */
    public void getHistoryDevice(KiraHttp.HttpCallback callback) {
        KiraParams params = new KiraParams();
        // Uses the key userid here, while bindDevice sends user_id.
        params.put("api_name", "deviceConnectedHistory");
        params.put("userid", AppConstant.USERID);
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.HISTORY_DEVICE, HISTORY_DEVICE, params,
                callback);
    }

    /**
     * 获取登陆会动logo
     */
    public void getLoginLogo(KiraHttp.HttpCallback callback) {
        // Sends only api_name, with no user data.
        KiraParams params = new KiraParams();
        params.put("api_name", "getLogo");
        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.LOGIN_LOGO, LOGIN_LOGO, params,
                callback);
    }

    /**
     * 上传本次行程完成数据
     *
     * @param mode         1:娱乐,2:练习,3:对战
     */
    public void uploadResult(int game_room_id, long duration, float kilometer, long calorie,
                             float speed, int bpm, int mode,
                             KiraHttp.HttpCallback callback) {
        // All numeric results are forwarded as passed, with no unit conversion or range check
        // here.
        KiraParams params = new KiraParams();
        params.put("api_name", "addGameRecord");
        params.put("userid", AppConstant.USERID);
        params.put("game_room_id", game_room_id);
        params.put("duration", duration);
        // kilometer goes through the put overload that takes a third argument of 2, while speed,
        // also a float, uses the two-argument form.
        params.put("kilometer", kilometer, 2);
        params.put("calorie", calorie);
        params.put("speed", speed);
        params.put("bpm", bpm);
        // mode 1, 2 and 3 map to entertainment, practice and game; any other value leaves mode out
        // of the request.
        if (mode == 1) {
            params.put("mode", "entertainment");
        } else if (mode == 2) {
            params.put("mode", "practice");
        } else if (mode == 3) {
            params.put("mode", "game");
        }

        KiraHttp.connect(context, MHttpUrl.HOST_NAME + MHttpUrl.UPLOAD_RESULT, UPLOAD_RESULT, params,
                callback);
    }

}
