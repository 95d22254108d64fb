/*
 * Mutable holder for four values, bpmNum, sec, bpm and speed, each exposed through a plain getter
 * and setter with no checks. Fields never set read as 0.
 */
package com.miritix.treadmill.pub.entity;

public class BPMEntity {
    private int bpmNum;
    private int sec;
    private int bpm;
    private float speed;

    public int getBpmNum() {
        return bpmNum;
    }

    public void setBpmNum(int bpmNum) {
        this.bpmNum = bpmNum;
    }

    public int getSec() {
        return sec;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

}
