package com.miritix.treadmill.pub.result;

/**
 * The user's current race, if any. The code tells what to do with it: 0 or -1 none, 1 a race
 * that is being set up, 2 a race that runs; data names it (room_id), its master, its game_mode
 * ("kilo" or "min") and its target.
 */
public class CheckMatchStateResult extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int room_id;
        private int master_user_id;
        private String game_mode;
        private int target;

        public int getRoom_id() {
            return room_id;
        }

        public int getMaster_user_id() {
            return master_user_id;
        }

        public String getGame_mode() {
            return game_mode;
        }

        public int getTarget() {
            return target;
        }
    }
}
