package com.miritix.treadmill.pub.result;

/**
 * The user's current race, if any. The code tells what to do with it: 0 or -1 none, 1 a race
 * that is being set up, 2 a race that runs; data.room_id names it.
 */
public class CheckMatchStateResult extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int room_id;

        public int getRoom_id() {
            return room_id;
        }
    }
}
