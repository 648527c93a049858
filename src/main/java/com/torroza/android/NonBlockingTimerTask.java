package com.torroza.android;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NonBlockingTimerTask extends TimerTask {

    public static Timer s_SDKTimer;

    static {
        s_SDKTimer = new Timer();
    }

    // runs the task on its own thread so the shared timer is not blocked
    @Override
    public void run() {
        // Each run starts a new thread, so runs of a short-period task may overlap.
        new Thread() {
            @Override
            public void run() {
                runTask();
            }
        }.start();
    }

    public abstract void runTask();

}
