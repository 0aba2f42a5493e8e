/*
 * Keeps a runnable repeating on the main looper: each tick runs the task and posts itself again.
 * The running flag and the removal of pending posts together let start restart the cycle and stop
 * end it.
 */
package com.garlabex.suguajuxnyimbompya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every {@link #PERIOD_MS} milliseconds between {@link #start()}
 * and {@link #stop()}. The screens use it to blink the time label.
 */
public class RepeatingTimer {

    /** Time between two runs of the task. */
    public static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private volatile boolean running;
    private final Runnable tick = new Runnable() {

        @Override
        public void run() {
            // Checking the flag stops a tick that was already dequeued when stop cleared it from
            // posting itself again.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the runs, the first one a period from now; a running timer is restarted. */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, PERIOD_MS);
    }

    /** Stops the runs; nothing runs after this call. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
