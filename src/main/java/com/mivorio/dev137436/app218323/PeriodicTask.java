package com.mivorio.dev137436.app218323;

import android.os.Handler;

public final class PeriodicTask {

    int intervalMillis = 500;
    Runnable action;
    Runnable repeater;
    Handler handler;

    private boolean running;

    public PeriodicTask(Runnable action) {
        this.action = action;
        repeater = new Runnable() {
            @Override
            public void run() {
                // The next run is queued only after this one, so a null action ends the chain, and
                // so does a stop() from inside the action.
                if (PeriodicTask.this.action != null) {
                    PeriodicTask.this.action.run();
                    if (running) {
                        handler.postDelayed(repeater, intervalMillis);
                    }
                }
            }
        };
        // Runs go to the looper of the thread that built this task.
        handler = new Handler();
    }

    public void start() {
        // The flag keeps repeated starts from queuing a second chain.
        if (!running) {
            handler.postDelayed(repeater, intervalMillis);
            running = true;
        }
    }

    public void stop() {
        // Removes the pending run; a later start queues a new chain.
        handler.removeCallbacks(repeater);
        running = false;
    }

}
