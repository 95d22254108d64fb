/*
 * Stand-in for the Aliyun player SDK's IAliyunVodPlayer (not served by any registry): the player
 * calls and listeners the app uses, implemented by AliyunVodPlayer over android.media.MediaPlayer.
 */
package com.aliyun.vodplayer.media;

import java.io.IOException;

public interface IAliyunVodPlayer {

    /** Loads the source without blocking; OnPreparedListener hears when it can start. */
    void prepareAsync(AliyunLocalSource source) throws IOException;

    /** Starts or resumes; asked before the source is prepared, it starts once it is. */
    void start();

    void pause();

    void stop();

    /** Drops the source, ready for the next prepareAsync. */
    void reset();

    void release();

    boolean isPlaying();

    /** Playback rate, 1 for normal speed; it lasts over later sources. */
    void setPlaySpeed(float speed);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnCompletionListener {
        void onCompletion();
    }
}
