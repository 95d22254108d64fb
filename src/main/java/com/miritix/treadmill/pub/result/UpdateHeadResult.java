package com.miritix.treadmill.pub.result;

/**
 * Head picture upload answer: data.pic_url is where the picture now is.
 */
public class UpdateHeadResult extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String pic_url;

        public String getPic_url() {
            return pic_url;
        }
    }
}
