package com.miritix.treadmill.pub.result;

/**
 * The user's profile. sex is 1 for male and 2 for female, height is in cm and birthday reads
 * yyyy-MM-dd; mobile is "" while no phone is bound.
 */
public class PersonImfResult extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String head_img;
        private String nickname;
        private String mobile;
        private int height;
        private int sex;
        private String birthday;

        public String getHead_img() {
            return head_img;
        }

        public String getNickname() {
            return nickname;
        }

        public String getMobile() {
            return mobile;
        }

        public int getHeight() {
            return height;
        }

        public int getSex() {
            return sex;
        }

        public String getBirthday() {
            return birthday;
        }
    }
}
