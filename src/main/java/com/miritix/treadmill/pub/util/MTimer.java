/*
 * Counts a delay, and optionally a repeat period, in one-second ticks of a java.util.Timer, and
 * calls the countdown listener each time the count reaches its target. pause and restart only
 * toggle a flag the tick checks, so paused seconds are skipped rather than counted. cancel stops
 * the timer for good.
 */
package com.miritix.treadmill.pub.util;

import java.util.Timer;
import java.util.TimerTask;

public class MTimer {

    private Timer timer = new Timer();
    /**
     * count holds the milliseconds counted since the last firing. delay is the target for the next
     * firing and becomes period after the first one.
     */
    private long delay, period, count;
    private boolean isPause;

    public void schedule(long delay, long period) {
        this.delay = delay;
        this.period = period;
        // The task always ticks once a second, from a second after this call, so time is counted
        // in whole seconds: a delay of 2500 fires on the third tick.
        timer.schedule(timerTask, 1000, 1000);
    }

    public void cancel() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
    }

    public void pause() {
        isPause = true;
    }

    public void restart() {
        isPause = false;
    }

    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (!isPause) {
                count += 1000;
                if (count >= delay) {
                    // A period of 0 makes the timer fire once: it is cancelled before the listener
                    // runs. With delay 3000 and period 5000, it fires on ticks 3, 8, 13 and so on.
                    if (period == 0) {
                        MTimer.this.cancel();
                    } else {
                        delay = period;
                        count = 0;
                    }
                    if (countdownFinishListener != null) {
                        countdownFinishListener.onCountdownFinish();
                    }
                }
            }
        }

    };

    private CountdownFinishListener countdownFinishListener;

    public void setCountdownFinishListener(CountdownFinishListener countdownFinishListener) {
        this.countdownFinishListener = countdownFinishListener;
    }

    public interface CountdownFinishListener {
        void onCountdownFinish();
    }


}
