package com.miritix.treadmill.pub.result;

import java.util.List;

/**
 * The columns of a statistics chart, in the order they are drawn: a name, a value and its unit.
 */
public class StatisticsDataResult extends Result {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String name;
        private float value;
        private String unit;

        public String getName() {
            return name;
        }

        public float getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }
    }
}
