/*
 * Answer to creating a race: the new room's id is read as getData().getRoom_id(), on top of
 * Result's code and message.
 */
package com.miritix.treadmill.pub.result;

/**
 * The race just created: data.room_id.
 */
public class CreateMatchResult extends Result {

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
