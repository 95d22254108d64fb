/*
 * A song list answer whose data is the list itself, each song a MusicEntity.
 */
package com.miritix.treadmill.pub.result;

import com.miritix.treadmill.pub.entity.MusicEntity;

import java.util.List;

/**
 * A list of songs.
 */
public class MusicListResult extends Result {

    private List<MusicEntity> data;

    public List<MusicEntity> getData() {
        return data;
    }
}
