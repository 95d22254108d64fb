package com.miritix.treadmill.pub.result;

import java.util.List;

/**
 * The treadmill models the app may connect to, by their Bluetooth name (device_title).
 */
public class AllDeviceResult extends Result {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String device_title;

        public String getDevice_title() {
            return device_title;
        }
    }
}
