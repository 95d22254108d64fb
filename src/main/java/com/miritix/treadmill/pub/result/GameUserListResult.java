package com.miritix.treadmill.pub.result;

import java.util.List;

/**
 * The runners of a race and where they are: speed in km/h, kilo in km, calorie.
 */
public class GameUserListResult extends Result {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int user_id;
        private float speed;
        private float kilo;
        private float calorie;
        private String head_img;

        public int getUser_id() {
            return user_id;
        }

        public float getSpeed() {
            return speed;
        }

        public float getKilo() {
            return kilo;
        }

        public float getCalorie() {
            return calorie;
        }

        public String getHead_img() {
            return head_img;
        }
    }
}
