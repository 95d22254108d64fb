// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts a number of seconds. Each second the counting listener gets the seconds gone so far
 * (0 at the start); when all have gone, the finish listener runs. Both run on the main thread.
 */
public class TimeCounter {
    private final int seconds;
    private int currentTime;
    private OnCountingListener countingListener;
    private CountDownFinishListener finishListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (currentTime < seconds) {
                if (countingListener != null) {
                    countingListener.onCounting(currentTime);
                }
                currentTime++;
                handler.postDelayed(this, 1000);
            } else if (finishListener != null) {
                finishListener.onCountDownFinish();
            }
        }
    };

    public TimeCounter(int seconds) {
        this.seconds = seconds;
    }

    public void setOnCountingListener(OnCountingListener listener) {
        countingListener = listener;
    }

    public void setCountDownFinishListener(CountDownFinishListener listener) {
        finishListener = listener;
    }

    /**
     * Starts counting from 0; a count already running starts over.
     */
    public void setCountDown() {
        handler.removeCallbacks(tick);
        currentTime = 0;
        handler.post(tick);
    }

    public interface OnCountingListener {
        void onCounting(int currentTime);
    }

    public interface CountDownFinishListener {
        void onCountDownFinish();
    }
}
