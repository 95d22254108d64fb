package com.miritix.treadmill.pub.result;

/**
 * The code and message every answer carries. Code 1 means success. The other result classes add
 * their data part to it; the answers that carry nothing else are read as this class.
 */
public class Result {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
