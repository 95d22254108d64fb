/*
 * Central place for starting the app's screens from one Context. Each to… method builds an
 * optional Bundle of extras and hands it to UsualTools, which starts the target activity. Screens
 * whose outcome the caller needs are started for result with one of the request codes, which the
 * caller then matches when handling results. Extra keys are plain string literals, and the started
 * screens must read them under the same names.
 */
package com.miritix.treadmill.pub.util;

import android.content.Context;
import android.os.Bundle;

import com.miritix.treadmill.activity.BackupListActivity;
import com.miritix.treadmill.activity.BindPhoneActivity;
import com.miritix.treadmill.activity.CompleteActivity;
import com.miritix.treadmill.activity.DeviceManagerActivity;
import com.miritix.treadmill.activity.EntertainmentPlayActivity;
import com.miritix.treadmill.activity.EntertainmentSettingActivity;
import com.miritix.treadmill.activity.JoinMatchListActivity;
import com.miritix.treadmill.activity.LoginActivity;
import com.miritix.treadmill.activity.MainActivity;
import com.miritix.treadmill.activity.MatchActivity;
import com.miritix.treadmill.activity.MatchReadyActivity;
import com.miritix.treadmill.activity.MatchSettingActivity;
import com.miritix.treadmill.activity.PauseActivity;
import com.miritix.treadmill.activity.PersonRecordActivity;
import com.miritix.treadmill.activity.RankingActivity;
import com.miritix.treadmill.activity.ReviseImfActivity;
import com.miritix.treadmill.activity.SettingActivity;
import com.miritix.treadmill.activity.TrainPlayActivity;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.kira.kiralibrary.tools.UsualTools;

public class ActivityEntrance {
    private Context context;

    public ActivityEntrance(Context context) {
        this.context = context;
    }

    /**
     * Request codes tell the caller which screen a result came from. The values are distinct, but
     * PERSON_CODE is shared by two screens.
     */
    public final static int LOGIN_CODE = 2;
    public final static int PAUSE_CODE = 3;
    public final static int SETTING_CODE = 4;
    public final static int PAY_CODE = 5;
    public final static int RECHARGE_CODE = 6;
    public final static int MATCH_CODE = 7;
    public final static int PERSON_CODE = 8;
    public final static int POST_CODE = 9;

    public void toLoginActivity() {
        UsualTools.jumpActivity(context, LoginActivity.class);
    }

    public void toMainActivity() {
        UsualTools.jumpActivity(context, MainActivity.class);
    }

    /**
     * Started for result under SETTING_CODE.
     */
    public void toSettingActivity() {
        UsualTools.jumpActivityForResult(context, SettingActivity.class, SETTING_CODE);
    }

    /**
     * Shares PERSON_CODE with toBindPhoneActivity, so a result under that code can come from
     * either screen.
     */
    public void toReviseImfActivity() {
        UsualTools.jumpActivityForResult(context, ReviseImfActivity.class, PERSON_CODE);
    }

    public void toBindPhoneActivity() {
        UsualTools.jumpActivityForResult(context, BindPhoneActivity.class, PERSON_CODE);
    }

    public void toRankingActivity() {
        UsualTools.jumpActivity(context, RankingActivity.class);
    }

    public void toPersonRecordActivity(int user_id) {
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", user_id);
        UsualTools.jumpActivity(context, PersonRecordActivity.class, bundle);
    }

    public void toDeviceManagerActivity() {
        UsualTools.jumpActivity(context, DeviceManagerActivity.class);
    }

    public void toEntertainmentSettingActivity(int businessType) {
        Bundle bundle = new Bundle();
        bundle.putInt("businessType", businessType);
        UsualTools.jumpActivity(context, EntertainmentSettingActivity.class, bundle);
    }

    /**
     * Values pass through unchanged, and no range checks happen here, so keeping them in bounds is
     * the caller's job.
     */
    public void toEntertainmentPlayActivity(int musicType, int progress, boolean isSetRate) {
        Bundle bundle = new Bundle();
        bundle.putInt("musicType", musicType);
        bundle.putInt("progress", progress);
        bundle.putBoolean("isSetRate", isSetRate);
        UsualTools.jumpActivity(context, EntertainmentPlayActivity.class, bundle);
    }

    /**
     * lowestBpm and highestBpm are forwarded as given, so nothing here ensures that lowest is at
     * most highest.
     */
    public void toTrainPlayActivity(int trainType, int lowestBpm, int highestBpm, int bpmType) {
        Bundle bundle = new Bundle();
        bundle.putInt("trainType", trainType);
        bundle.putInt("lowestBpm", lowestBpm);
        bundle.putInt("highestBpm", highestBpm);
        bundle.putInt("bpmType", bpmType);
        UsualTools.jumpActivity(context, TrainPlayActivity.class, bundle);
    }

    /**
     * CompleteEntity is Serializable, which is what lets it travel in the Bundle under the key
     * entity, the same key toCompleteActivity uses. The pause screen is started for result with
     * PAUSE_CODE so the caller gets its outcome when it returns.
     */
    public void toPauseActivity(CompleteEntity value) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", value);
        UsualTools.jumpActivityForResult(context, PauseActivity.class, bundle, PAUSE_CODE);
    }

    /**
     * Started without a request code, so no result comes back from this screen.
     */
    public void toCompleteActivity(CompleteEntity value) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", value);
        UsualTools.jumpActivity(context, CompleteActivity.class, bundle);
    }

    public void toMatchSettingActivity() {
        UsualTools.jumpActivity(context, MatchSettingActivity.class);
    }

    /**
     * The ready screen gets room, mode and target but no master_id, unlike toMatchActivity.
     */
    public void toMatchReadyActivity(int game_room_id, int game_mode, int target) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_room_id", game_room_id);
        bundle.putInt("game_mode", game_mode);
        bundle.putInt("target", target);
        UsualTools.jumpActivity(context, MatchReadyActivity.class, bundle);
    }

    /**
     * Started for result with MATCH_CODE. It uses the same game_room_id, game_mode and target keys
     * as the ready screen, plus master_id.
     */
    public void toMatchActivity(int game_room_id, int master_id, int game_mode, int target) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_room_id", game_room_id);
        bundle.putInt("master_id", master_id);
        bundle.putInt("game_mode", game_mode);
        bundle.putInt("target", target);
        UsualTools.jumpActivityForResult(context, MatchActivity.class, bundle, MATCH_CODE);
    }

    public void toJoinMatchListActivity() {
        UsualTools.jumpActivity(context, JoinMatchListActivity.class);
    }

    /**
     * Uses the same businessType key as toEntertainmentSettingActivity.
     */
    public void toBackupListActivity(int businessType) {
        Bundle bundle = new Bundle();
        bundle.putInt("businessType", businessType);
        UsualTools.jumpActivity(context, BackupListActivity.class, bundle);
    }
}
