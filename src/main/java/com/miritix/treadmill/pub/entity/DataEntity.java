package com.miritix.treadmill.pub.entity;

import java.io.Serializable;

/**
 * One reading from the treadmill, handed from DeviceService to the play screens as the "data"
 * extra, hence Serializable. time is in seconds, distance in km, speed in km/h, frequency in steps
 * per minute; lockStatus is the safety lock state the device reports.
 */
public class DataEntity implements Serializable {

    private int time;
    private float distance;
    private long calorie;
    private float speed;
    private int frequency;
    private int lockStatus;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public long getCalorie() {
        return calorie;
    }

    public void setCalorie(long calorie) {
        this.calorie = calorie;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }
}
