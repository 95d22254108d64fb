/*
 * Mutable set of session values, such as speed, calories, seconds, distance, frequency, a head
 * image URL, a room id and a mode. It is handed to the pause and completion screens inside a
 * Bundle, which is why it implements Serializable.
 */
package com.miritix.treadmill.pub.entity;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so default serialization covers the whole object.
 */
public class CompleteEntity implements Serializable {

    private float speed;
    private long kcal;
    private int totalSec;
    private float distance;
    private int frequency;

    private String head_URL;
    private int gameRoomId;

    /**
     * mode and gameRoomId stay 0 when a caller never sets them, and head_URL stays null.
     */
    private int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getGameRoomId() {
        return gameRoomId;
    }

    public void setGameRoomId(int gameRoomId) {
        this.gameRoomId = gameRoomId;
    }

    public String getHead_URL() {
        return head_URL;
    }

    public void setHead_URL(String head_URL) {
        this.head_URL = head_URL;
    }

    public int getTotalSec() {
        return totalSec;
    }

    public void setTotalSec(int totalSec) {
        this.totalSec = totalSec;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public long getKcal() {
        return kcal;
    }

    public void setKcal(long kcal) {
        this.kcal = kcal;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
