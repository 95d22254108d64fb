package com.miritix.treadmill.pub.entity;

/**
 * One song as the music list answers give it. song_duration is in seconds and song_bpm is the
 * song's beats per minute (0 when unknown). playing is not part of the answer: the backup list
 * sets it to mark the song it plays.
 */
public class MusicEntity {

    private int song_id;
    private String song_title;
    private String song_author;
    private String song_cover;
    private String song_link;
    private int song_duration;
    private int song_bpm;
    private boolean playing;

    public int getSong_id() {
        return song_id;
    }

    public String getSong_title() {
        return song_title;
    }

    public String getSong_author() {
        return song_author;
    }

    public String getSong_cover() {
        return song_cover;
    }

    public String getSong_link() {
        return song_link;
    }

    public int getSong_duration() {
        return song_duration;
    }

    public int getSong_bpm() {
        return song_bpm;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
