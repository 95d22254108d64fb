/*
 * Stand-in for the Aliyun player SDK's AliVcMediaPlayer (not served by any registry). The
 * stand-in AliyunVodPlayer plays through android.media.MediaPlayer, which needs no set-up, so
 * init has nothing to prepare.
 */
package com.alivc.player;

import android.content.Context;

public class AliVcMediaPlayer {

    public static void init(Context context) {
    }
}
