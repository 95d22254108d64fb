package com.miritix.treadmill.pub.result;

/**
 * One runner in a race room, an element of the socket's room_list array. The runner whose user_id
 * equals master_user_id set the race up; top_duration is the runner's best time in seconds.
 */
public class RoomListResult {

    private int user_id;
    private int master_user_id;
    private String head_img;
    private String nickname;
    private int top_duration;

    public int getUser_id() {
        return user_id;
    }

    public int getMaster_user_id() {
        return master_user_id;
    }

    public String getHead_img() {
        return head_img;
    }

    public String getNickname() {
        return nickname;
    }

    public int getTop_duration() {
        return top_duration;
    }
}
