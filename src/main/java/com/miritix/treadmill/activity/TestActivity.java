/*
 * Drives a MatchView from a repeating timer. Each tick a counter cycles through 1 to 12, and that
 * value is passed for all five positions on the UI thread. The timer is created in initData and
 * cancelled in onDestroy.
 */
package com.miritix.treadmill.activity;

import android.os.Bundle;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.view.MatchView;

import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends MyActivityBase {

    private MatchView matchView;
    private Timer timer;
    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_match);
    }

    @Override
    public void initModule() {
        matchView = (MatchView) findViewById(R.id.match_view);
    }

    @Override
    public void initData() {
        // One Timer thread runs the task. Cancelling it in onDestroy stops the updates once the
        // activity is gone.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            int i = 0;
            @Override
            public void run() {
                i++;
                // The counter runs 1, 2, … 12 and then wraps back to 1. A full cycle is 12 ticks,
                // about 120 ms at the 10 ms period.
                if(i > 12){
                    i = 1;
                }
                // Timer tasks run off the UI thread, so the view update is posted to it, with the
                // count of this tick.
                final int position = i;
                TestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        matchView.updatePositions(position,position,position,position,position);
                    }
                });

            }
        };
        // A delay of 0 starts the ticks at once. The 10 ms period is fixed-delay, so slow runs
        // push later ticks back.
        timer.schedule(timerTask,0,10);
    }

    @Override
    public void setSpecialListener() {

    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
