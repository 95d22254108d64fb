package com.miritix.treadmill.pub.result;

import java.util.List;

/**
 * One page of the races waiting for runners. game_mode is "kilo" or "min" and target is in km or
 * minutes accordingly; nickname and head_img are the race master's, user_num the runners in it.
 */
public class MatchListResult extends Result {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int room_id;
        private String nickname;
        private String head_img;
        private String game_mode;
        private int target;
        private int user_num;

        public int getRoom_id() {
            return room_id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHead_img() {
            return head_img;
        }

        public String getGame_mode() {
            return game_mode;
        }

        public int getTarget() {
            return target;
        }

        public int getUser_num() {
            return user_num;
        }
    }
}
