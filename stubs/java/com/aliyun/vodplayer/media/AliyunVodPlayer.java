/*
 * Stand-in for the Aliyun player SDK's AliyunVodPlayer (not served by any registry): plays a
 * local path or url through android.media.MediaPlayer. It keeps track of the MediaPlayer state so
 * each call is made only where MediaPlayer allows it; start() asked while the source still loads
 * starts it once prepared, and the play speed is kept and applied whenever playback starts.
 */
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.IOException;

public class AliyunVodPlayer implements IAliyunVodPlayer {

    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    /** Prepared, and maybe started, paused or played to the end since. */
    private static final int PREPARED = 2;
    private static final int STOPPED = 3;
    private static final int ERROR = 4;
    private static final int RELEASED = 5;

    private final MediaPlayer player = new MediaPlayer();
    private int state = IDLE;
    private boolean startWhenPrepared;
    private float speed = 1f;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;

    public AliyunVodPlayer(Context context) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = PREPARED;
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    start();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A source that fails while playing ends as if complete (MediaPlayer then calls
                // the completion listener), so a play list moves on; one that never loaded stays
                // silent.
                boolean loading = state == PREPARING;
                state = ERROR;
                startWhenPrepared = false;
                return loading;
            }
        });
    }

    @Override
    public void prepareAsync(AliyunLocalSource source) throws IOException {
        if (state == RELEASED) {
            return;
        }
        reset();
        player.setDataSource(source.getSource());
        state = PREPARING;
        player.prepareAsync();
    }

    @Override
    public void start() {
        if (state == PREPARING) {
            startWhenPrepared = true;
        } else if (state == PREPARED) {
            player.start();
            applySpeed();
        }
    }

    @Override
    public void pause() {
        startWhenPrepared = false;
        if (isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        if (state == PREPARED) {
            player.stop();
            state = STOPPED;
        } else if (state == PREPARING) {
            reset();
        }
        startWhenPrepared = false;
    }

    @Override
    public void reset() {
        if (state != RELEASED) {
            player.reset();
            state = IDLE;
            startWhenPrepared = false;
        }
    }

    @Override
    public void release() {
        if (state != RELEASED) {
            player.release();
            state = RELEASED;
            startWhenPrepared = false;
        }
    }

    @Override
    public boolean isPlaying() {
        return state == PREPARED && player.isPlaying();
    }

    @Override
    public void setPlaySpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) {
            applySpeed();
        }
    }

    /** Only called while playing: MediaPlayer starts playback when a speed is set. */
    private void applySpeed() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }
}
