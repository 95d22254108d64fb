package com.miritix.treadmill.pub.result;

/**
 * Login screen logo answer: data is the image url.
 */
public class LoginLogoResult extends Result {

    private String data;

    public String getData() {
        return data;
    }
}
