package com.miritix.treadmill.pub.result;

/**
 * Login and phone binding answer: data.user_id is the signed-in user.
 */
public class LoginResult extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int user_id;

        public int getUser_id() {
            return user_id;
        }
    }
}
