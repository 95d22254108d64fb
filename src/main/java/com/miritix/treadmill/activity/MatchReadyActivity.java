/*
 * Runs the waiting room for one match room. It talks to a socket-handling component only through
 * broadcasts: it sends commands on ACTIVITY_BOARDCAST and reacts to replies on SERVICE_BOARDCAST.
 * On the first resume it asks for the socket to be set up, and each CONNECT_SUCCESS then sends a
 * join for the room. Every room_list feedback redraws the master's centre seat and up to four
 * guest seats, and stores the guest user ids that the cancel icons later send in kickout requests.
 * A game_user_list with code 1 moves on to the match screen, while a kickout, a back press or a
 * lost connection ends this screen.
 */
package com.miritix.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.SocketConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.result.GameUserListResult;
import com.miritix.treadmill.pub.result.Result;
import com.miritix.treadmill.pub.result.RoomListResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchReadyActivity extends MyActivityBase {

    /**
     * Room id used in the join, kickout and start payloads, and passed on to the match screen.
     */
    private int game_room_id;
    private int game_mode;
    /**
     * Overwritten in onCreateView, and Bundle.getInt yields 0 when the key is missing, so the
     * initial 1 never survives. In mode 1 it is a distance in km; in any other mode it is a number
     * of minutes, as the title shows.
     */
    private int target = 1;// 时间或距离
    /**
     * Makes INIT_SOCKET go out once per activity instance rather than on every resume.
     */
    private boolean isInit;
    /**
     * Guest user ids for seats 1, 2, 4 and 5, taken from the last room list; there is no seat 3 id
     * because the master takes the centre. Resetting a seat does not clear its id, so each keeps
     * the last value written.
     */
    private int user_id1, user_id2, user_id4, user_id5;
    /**
     * True only when the last room list's master is the current user; it keeps its old value if a
     * list has no master entry.
     */
    private boolean isMaster;
    private int master_id;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_match_ready);
        game_room_id = bundle.getInt("game_room_id");
        game_mode = bundle.getInt("game_mode");
        target = bundle.getInt("target");
    }

    @Override
    public void initModule() {
        ViewTools.setImageViewBackround(this, R.id.title_left_btn, R.mipmap.nav_icon_back);
        ViewTools.setViewClickListener(this, R.id.title_left_btn, this);
        // Mode 1 titles the race by distance, e.g. target 5 gives "5km" followed by the speed-race
        // text; any other mode shows minutes instead.
        if (game_mode == 1) {
            setMyTitle(target + "km" + getString(R.string.compete_in_speed));
        } else {
            setMyTitle(target + getString(R.string.minute)
                    + getString(R.string.compete_in_speed));
        }
        ViewTools.setViewClickListener(this, R.id.cancel_img1, this);
        ViewTools.setViewClickListener(this, R.id.cancel_img2, this);
        ViewTools.setViewClickListener(this, R.id.play_img, this);
        ViewTools.setViewClickListener(this, R.id.cancel_img4, this);
        ViewTools.setViewClickListener(this, R.id.cancel_img5, this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void setSpecialListener() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so feedback that arrives while
        // the screen is paused is not seen here.
        addReceiver(receiver, SocketConstant.SERVICE_BOARDCAST);
        // Socket setup is requested only once; the join itself is sent later, when CONNECT_SUCCESS
        // comes back.
        if (!isInit) {
            sendCommand(SocketConstant.INIT_SOCKET, null, null);
            isInit = true;
        }
    }

    private void addReceiver(BroadcastReceiver receiver, String action) {

        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    /**
     * Hands a command to the socket side as a broadcast. For SEND, extra carries the event name
     * and extra2 its JSON payload; both are null for control commands.
     */
    private void sendCommand(int command, String extra, String extra2) {
        Intent intent = new Intent();
        intent.setAction(SocketConstant.ACTIVITY_BOARDCAST);
        intent.putExtra("command", command);
        intent.putExtra("extra", extra);
        intent.putExtra("extra2", extra2);
        sendBroadcast(intent);
    }

    /**
     * Dispatches socket-side broadcasts by their "command" extra; a missing command reads as -1
     * and, like any unknown value, is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", -1);
            switch (command) {
                case SocketConstant.FEEDBACK:
                    String event = intent.getStringExtra("extra");
                    String value = intent.getStringExtra("extra2");
                    onFeedback(event, value);
                    break;
                // On a lost connection, the dialog's button logs the user out to MainActivity and
                // closes this screen.
                case SocketConstant.CONNECT_ERROR:
                    Mdialog.showUpdateDialog(MatchReadyActivity.this,
                            getString(R.string.connect_break),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    UsualTools.loginOut(getApplicationContext(),
                                            MainActivity.class, null);
                                    finish();
                                }
                            });
                    break;
                // Runs after every successful connect, so a reconnection joins the same room
                // again.
                case SocketConstant.CONNECT_SUCCESS:
                    sPM("CONNECT_SUCCESS");
                    login();
                    break;
            }
        }
    };

    /**
     * Routes one socket event by its name; value is the raw JSON text. Events other than the three
     * handled here are only logged.
     */
    private void onFeedback(String event, String value) {
        sPM("event:" + event);
        sPM("value:" + value);
        if (event.equals("room_list")) {
            onRoomListChange(value);
        } else if (event.equals("game_user_list")) {
            try {
                GameUserListResult result = MGson
                        .fromJson(value, GameUserListResult.class);
                // Only code 1 moves on to the match screen, carrying the master id learned from
                // the last room list. Other codes and parse failures leave this screen as it is.
                if (result.getCode() == 1) {
                    entrance.toMatchActivity(game_room_id, master_id,
                            game_mode, target);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.equals("kickout")) {
            // Reports RESULT_OK to the caller before closing, the same result the OUT_MATCH
            // success path sets.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Example: user 7 joining room 42 broadcasts event "join" with
     * {"user_id":7,"game_room_id":42}.
     */
    private void login() {
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", AppConstant.USERID);
            object.put("game_room_id", game_room_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(SocketConstant.SEND, "join", object.toString());
    }

    /**
     * Same payload shape as login, but it carries the id of the guest to remove instead of the
     * current user's.
     */
    private void kickout(int user_id) {
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", user_id);
            object.put("game_room_id", game_room_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(SocketConstant.SEND, "kickout", object.toString());
    }

    /**
     * The leave event is broadcast before DISCONNECT, so it is handed over ahead of the disconnect
     * request. Its payload is an empty string, not JSON.
     */
    private void leave() {
        sendCommand(SocketConstant.SEND, "leave", "");
        sendCommand(SocketConstant.DISCONNECT, null, null);
    }

    /**
     * Broadcasts a datasave event whose first key embeds the room id, e.g. room 42 gives
     * "start_42": 1. It is followed by this user's id and all running stats set to zero.
     */
    private void startMatch() {
        JSONObject object = new JSONObject();
        try {
            object.put("start_" + game_room_id, 1);
            object.put("room_id", game_room_id);
            object.put("user_id", AppConstant.USERID);
            object.put("user_kilo", 0);
            object.put("user_calorie", 0);
            object.put("user_speed", 0);
            object.put("user_bpm", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(SocketConstant.SEND, "datasave", object.toString());

    }

    /**
     * Rebuilds every seat from scratch: all slots are reset first, then the list is walked in
     * order. An entry whose user_id equals master_user_id fills the centre seat. Other entries
     * fill guest seats in the fixed order 2, 4, 1, 5, and any guest after the fourth is counted
     * but not shown.
     */
    private void onRoomListChange(String result) {
        try {
            Type type = new TypeToken<List<RoomListResult>>() {
            }.getType();
            Gson gson = new Gson();
            List<RoomListResult> roomIdList = gson.fromJson(result, type);
            int position = 0;
            // Slot 3 matches no case in cancel, so that call changes nothing; the centre seat is
            // only ever overwritten, never reset.
            cancel(1);
            cancel(2);
            cancel(3);
            cancel(4);
            cancel(5);
            for (RoomListResult roomlist : roomIdList) {
                // Identifies the master entry; master_id and isMaster are set from this entry and
                // no other.
                if (roomlist.getUser_id() == roomlist.getMaster_user_id()) {
                    master_id = roomlist.getMaster_user_id();
                    if (roomlist.getMaster_user_id() == AppConstant.USERID) {
                        isMaster = true;
                    } else {
                        isMaster = false;
                    }
                    fb.display(findViewById(R.id.head_img),
                            roomlist.getHead_img());
                    ViewTools.setStringToTextView(this, R.id.name_text,
                            roomlist.getNickname());
                    ViewTools
                            .setStringToTextView(this, R.id.record_text,
                                    getTime(roomlist.getTop_duration()));
                } else {
                    // position counts only guests, so the master's place in the list does not
                    // shift the seat order. E.g. [guest A, master, guest B] puts A in seat 2 and B
                    // in seat 4.
                    if (position == 0) {
                        ViewTools.setVisible(this, R.id.best2);
                        ViewTools.setVisible(this, R.id.record_text2);
                        ViewTools.setVisible(this, R.id.cancel_img2);
                        // A filled seat gets the default head as its background with the remote
                        // image displayed over it, whereas cancel sets the default head through
                        // setImageViewBackround.
                        ViewTools.setBackgroundResource(this, R.id.head_img2,
                                R.mipmap.default_head);
                        fb.display(findViewById(R.id.head_img2),
                                roomlist.getHead_img());
                        ViewTools.setStringToTextView(this, R.id.name_text2,
                                roomlist.getNickname());
                        ViewTools.setStringToTextView(this, R.id.record_text2,
                                getTime(roomlist.getTop_duration()));
                        user_id2 = roomlist.getUser_id();
                    } else if (position == 1) {
                        ViewTools.setVisible(this, R.id.best4);
                        ViewTools.setVisible(this, R.id.record_text4);
                        ViewTools.setVisible(this, R.id.cancel_img4);
                        ViewTools.setBackgroundResource(this, R.id.head_img4,
                                R.mipmap.default_head);
                        fb.display(findViewById(R.id.head_img4),
                                roomlist.getHead_img());
                        ViewTools.setStringToTextView(this, R.id.name_text4,
                                roomlist.getNickname());
                        ViewTools.setStringToTextView(this, R.id.record_text4,
                                getTime(roomlist.getTop_duration()));
                        user_id4 = roomlist.getUser_id();
                    } else if (position == 2) {
                        ViewTools.setVisible(this, R.id.best1);
                        ViewTools.setVisible(this, R.id.record_text1);
                        ViewTools.setVisible(this, R.id.cancel_img1);
                        ViewTools.setBackgroundResource(this, R.id.head_img1,
                                R.mipmap.default_head);
                        fb.display(findViewById(R.id.head_img1),
                                roomlist.getHead_img());
                        ViewTools.setStringToTextView(this, R.id.name_text1,
                                roomlist.getNickname());
                        ViewTools.setStringToTextView(this, R.id.record_text1,
                                getTime(roomlist.getTop_duration()));
                        user_id1 = roomlist.getUser_id();
                    } else if (position == 3) {
                        ViewTools.setVisible(this, R.id.best5);
                        ViewTools.setVisible(this, R.id.record_text5);
                        ViewTools.setVisible(this, R.id.cancel_img5);
                        ViewTools.setBackgroundResource(this, R.id.head_img5,
                                R.mipmap.default_head);
                        fb.display(findViewById(R.id.head_img5),
                                roomlist.getHead_img());
                        ViewTools.setStringToTextView(this, R.id.name_text5,
                                roomlist.getNickname());
                        ViewTools.setStringToTextView(this, R.id.record_text5,
                                getTime(roomlist.getTop_duration()));
                        user_id5 = roomlist.getUser_id();
                    }
                    position++;
                }
            }
            // Non-masters never see cancel icons, even on filled seats, so only the master can
            // send a kickout from this screen.
            if (!isMaster) {
                ViewTools.setGone(this, R.id.cancel_img1);
                ViewTools.setGone(this, R.id.cancel_img2);
                ViewTools.setGone(this, R.id.cancel_img4);
                ViewTools.setGone(this, R.id.cancel_img5);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showDataErrorToast();
        }
    }

    /**
     * Formats a count of seconds as zero-padded mm:ss, e.g. 125 gives min 2 and sec 5, so "02:05".
     * Minutes above 99 print in full, e.g. 6000 gives "100:00".
     */
    private String getTime(int time) {
        int min = time / 60;
        int sec = time - min * 60;
        String strMin = "" + min;
        if (strMin.length() == 1) {
            strMin = 0 + strMin;
        }
        String strSec = "" + sec;
        if (strSec.length() == 1) {
            strSec = 0 + strSec;
        }
        return strMin + ":" + strSec;
    }

    /**
     * Returns one guest seat to its empty "join" state and hides its record and cancel icon; slot
     * numbers other than 1, 2, 4 and 5 do nothing. The stored user id for the seat is left as it
     * is.
     */
    private void cancel(int position) {
        switch (position) {
            case 1:
                ViewTools.setImageViewBackround(this, R.id.head_img1,
                        R.mipmap.default_head);
                ViewTools.setStringToTextView(this, R.id.name_text1,
                        getString(R.string.join));
                ViewTools.setGone(this, R.id.best1);
                ViewTools.setGone(this, R.id.record_text1);
                ViewTools.setGone(this, R.id.cancel_img1);
                break;
            case 2:
                ViewTools.setImageViewBackround(this, R.id.head_img2,
                        R.mipmap.default_head);
                ViewTools.setStringToTextView(this, R.id.name_text2,
                        getString(R.string.join));
                ViewTools.setGone(this, R.id.best2);
                ViewTools.setGone(this, R.id.record_text2);
                ViewTools.setGone(this, R.id.cancel_img2);
                break;
            case 4:
                ViewTools.setImageViewBackround(this, R.id.head_img4,
                        R.mipmap.default_head);
                ViewTools.setStringToTextView(this, R.id.name_text4,
                        getString(R.string.join));
                ViewTools.setGone(this, R.id.best4);
                ViewTools.setGone(this, R.id.record_text4);
                ViewTools.setGone(this, R.id.cancel_img4);
                break;
            case 5:
                ViewTools.setImageViewBackround(this, R.id.head_img5,
                        R.mipmap.default_head);
                ViewTools.setStringToTextView(this, R.id.name_text5,
                        getString(R.string.join));
                ViewTools.setGone(this, R.id.best5);
                ViewTools.setGone(this, R.id.record_text5);
                ViewTools.setGone(this, R.id.cancel_img5);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the room and drops the connection before the normal back handling closes the
        // screen.
        leave();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
                onBackPressed();
                break;
            // The seat is emptied locally at once, and the next room_list redraws all seats
            // anyway. kickout then uses the id stored when this seat was last filled.
            case R.id.cancel_img1:
                cancel(1);
                kickout(user_id1);
                break;
            case R.id.cancel_img2:
                cancel(2);
                kickout(user_id2);
                break;
            case R.id.cancel_img4:
                cancel(4);
                kickout(user_id4);
                break;
            case R.id.cancel_img5:
                cancel(5);
                kickout(user_id5);
                break;
            // The start request only goes out as a broadcast; moving to the match screen waits for
            // a game_user_list event with code 1.
            case R.id.play_img:
                startMatch();
                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode) {
            // Handles the reply to an OUT_MATCH request. The toast always shows the result's
            // message, and only code 1 closes this screen with RESULT_OK.
            case MConnect.OUT_MATCH:
                dismissDialog();
                try {
                    Result result2 = MGson.fromJson(result, Result.class);
                    showShortToast(result2.getMsg());
                    if (result2.getCode() == 1) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }
        // The base class still receives every result after this handling.
        super.success(requestCode, result);
    }
}
