package com.miritix.treadmill.pub.result;

/**
 * Device binding answer: data.bind_id is the id given to the treadmill.
 */
public class BindDeviceResult extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int bind_id;

        public int getBind_id() {
            return bind_id;
        }
    }
}
