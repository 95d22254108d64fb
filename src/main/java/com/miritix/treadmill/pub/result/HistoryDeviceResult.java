/*
 * Past treadmills, each with a Bluetooth address and a name. DeviceManagerAdapter shows these rows
 * and compares device_mac with the connected address to mark one.
 */
package com.miritix.treadmill.pub.result;

import java.util.List;

/**
 * The treadmills this user connected before: Bluetooth address and name.
 */
public class HistoryDeviceResult extends Result {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String device_mac;
        private String device_title;

        public String getDevice_mac() {
            return device_mac;
        }

        public String getDevice_title() {
            return device_title;
        }
    }
}
