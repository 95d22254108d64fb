package com.miritix.treadmill.pub.entity;

/**
 * One row of the weekly ranking: the runner and the week's distance (weekkilo) or speed
 * (weekspeed), kept as the text the server sends.
 */
public class RankingEntity {

    private int user_id;
    private String head_img;
    private String nickname;
    private String weekkilo;
    private String weekspeed;

    public int getUser_id() {
        return user_id;
    }

    public String getHead_img() {
        return head_img;
    }

    public String getNickname() {
        return nickname;
    }

    public String getWeekkilo() {
        return weekkilo;
    }

    public String getWeekspeed() {
        return weekspeed;
    }
}
