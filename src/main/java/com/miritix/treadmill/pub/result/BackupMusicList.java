/*
 * Songs are read in two steps, getData then getFavor_list, because the list sits inside data here,
 * unlike MusicListResult.
 */
package com.miritix.treadmill.pub.result;

import com.miritix.treadmill.pub.entity.MusicEntity;

import java.util.List;

/**
 * The user's backed up songs, in data.favor_list.
 */
public class BackupMusicList extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<MusicEntity> favor_list;

        public List<MusicEntity> getFavor_list() {
            return favor_list;
        }
    }
}
