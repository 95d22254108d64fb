/*
 * Plays a list of local media paths back to back with two Aliyun VOD players, one active and one
 * idle, so the next track can prepare while the current one plays. currentPlayer chooses which
 * player gets the stop, pause, speed and status calls, and next() flips it. The expected order is
 * setPaths, then prepare to load the first path into the active player, then start once the
 * prepared listener fires, then next on completion. Each start preloads the following path into
 * the idle player, so next only has to switch players and start.
 */
package com.miritix.treadmill.pub.util;

import android.content.Context;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.kira.kiralibrary.tools.UsualTools;

import java.io.IOException;
import java.util.ArrayList;

public class MQuickPlayer {

    private Context context;

    private AliyunVodPlayer player;

    private AliyunVodPlayer player2;

    /**
     * Set by pause() and cleared by start(). While it is set, start() only resumes the active
     * player instead of advancing and preloading.
     */
    private boolean isPause;
    /**
     * 0 selects player and 1 selects player2; only next() changes it.
     */
    private int currentPlayer = 0;


    /**
     * Index into list of the path most recently loaded: the active track after prepare(), and the
     * idle player's preloaded track after start().
     */
    private int currentIndex;
    private ArrayList<String> list = new ArrayList<>();


    public MQuickPlayer(Context mContext) {
        this.context = mContext;
        player = new AliyunVodPlayer(mContext);
        player2 = new AliyunVodPlayer(mContext);
    }

    public void stop() {
        if (currentPlayer == 0) {
            player.stop();
        } else {
            player2.stop();
        }
    }


    /**
     * Releases only the active player; destory() releases both.
     */
    public void release() {
        if (currentPlayer == 0) {
            player.release();
        } else {
            player2.release();
        }
    }

    public void destory() {
        player.release();
        player2.release();
    }

    /**
     * Replaces the list and rewinds to its first path without touching either player, so prepare()
     * must follow to load that path.
     */
    public void setPaths(ArrayList<String> list) throws IOException {
        this.list = list;
        currentIndex = 0;
        if (list.size() == 0) {
            return;
        }
    }

    /**
     * Both players feed one listener, but each forwards only while it is the active player, so the
     * idle preload in start() is not reported. If that preload finishes after next() has made its
     * player active, it is forwarded.
     */
    public void setOnPreparedListener(OnPreparedListener preparedListener) {

        player.setOnPreparedListener(new IAliyunVodPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                UsualTools.showPrintMsg("onPrepared:0");
                if (currentPlayer == 0) {
                    preparedListener.onPrepared();
                }
            }
        });
        player2.setOnPreparedListener(new IAliyunVodPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                UsualTools.showPrintMsg("onPrepared:1");
                if (currentPlayer == 1) {
                    preparedListener.onPrepared();
                }
            }
        });
    }

    /**
     * Starts the active player, then resets the idle one and preloads the path after currentIndex
     * into it. The index wraps: with 3 paths and currentIndex 2, the idle player loads path 0.
     * After this call, currentIndex names the preloaded track, not the playing one. After a pause it
     * only resumes the active player: the idle one already holds the next track.
     */
    public void start() throws IOException {
        if (list.size() == 0) {
            UsualTools.showShortToast(context, "缺少播放地址");
        } else {
            if (isPause) {
                (currentPlayer == 0 ? player : player2).start();
            } else if (currentPlayer == 0) {
                player.start();
                player2.reset();
                currentIndex += 1;
                if (currentIndex == list.size()) {
                    currentIndex = 0;
                }
                String path = list.get(currentIndex);
                AliyunLocalSource.AliyunLocalSourceBuilder asb = new AliyunLocalSource.AliyunLocalSourceBuilder();
                asb.setSource(path);
                AliyunLocalSource mLocalSource = asb.build();
                player2.prepareAsync(mLocalSource);
            } else {
                player2.start();
                player.reset();
                currentIndex += 1;
                if (currentIndex == list.size()) {
                    currentIndex = 0;
                }
                String path = list.get(currentIndex);
                AliyunLocalSource.AliyunLocalSourceBuilder asb = new AliyunLocalSource.AliyunLocalSourceBuilder();
                asb.setSource(path);
                AliyunLocalSource mLocalSource = asb.build();
                player.prepareAsync(mLocalSource);
            }
            isPause = false;
        }
    }


    public void setPlaybackSpeed(float speed) {
        if (currentPlayer == 0) {
            player.setPlaySpeed(speed);
        } else {
            player2.setPlaySpeed(speed);
        }
    }

    /**
     * Unlike the prepared listener, completion from either player is forwarded whether or not that
     * player is active.
     */
    public void setOnCompletionListener(OnCompletionListener completionListener) {
        player.setOnCompletionListener(new IAliyunVodPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                completionListener.onCompletion();
            }
        });

        player2.setOnCompletionListener(new IAliyunVodPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                completionListener.onCompletion();
            }
        });
    }

    /**
     * Loads list[currentIndex] into the active player, so the list must hold at least one path.
     * After setPaths this loads path 0 into player.
     */
    public void prepare() throws IOException {
        String path = list.get(currentIndex);
        AliyunLocalSource.AliyunLocalSourceBuilder asb = new AliyunLocalSource.AliyunLocalSourceBuilder();
        asb.setSource(path);
        AliyunLocalSource mLocalSource = asb.build();
        if (currentPlayer == 0) {
            player.prepareAsync(mLocalSource);
        } else {
            player2.prepareAsync(mLocalSource);
        }
    }

    public void pause() {
        if (currentPlayer == 0) {
            player.pause();
        } else {
            player2.pause();
        }
        isPause = true;
    }


    public boolean isPlaying() {
        return currentPlayer == 0 ? player.isPlaying() : player2.isPlaying();
    }

    public boolean isPause() {
        return isPause;
    }


    /**
     * Switches to the idle player, which start() then plays without a new prepare because the last
     * start() preloaded it. With paths A, B, C: prepare loads A into player, start plays A and
     * preloads B into player2, and next plays B and preloads C into player.
     */
    public void next() throws IOException {
        if (list.size() == 0) {
            UsualTools.showShortToast(context, "缺少播放地址");
        } else {
            if (currentPlayer == 0) {
                currentPlayer = 1;
            } else {
                currentPlayer = 0;
            }
            start();
        }

    }


    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }
}
