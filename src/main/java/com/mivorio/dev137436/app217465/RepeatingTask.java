package com.mivorio.dev137436.app217465;

import android.os.Handler;

public final class RepeatingTask {
    int intervalMs = 500;
    Runnable tick;
    Runnable task;
    Handler handler;
    private boolean running;

    public RepeatingTask(Runnable task)
    {
        this.task = task;
        this.tick = new Runnable() {
            @Override
            public final void run() {
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    // Re-posts only after the task has run, so the interval counts from the end of
                    // each run. A null task, or a stop() from the task, ends the chain.
                    if (RepeatingTask.this.running) {
                        RepeatingTask.this.handler.postDelayed(RepeatingTask.this.tick, RepeatingTask.this.intervalMs);
                    }
                }
            }
        };
        // Ticks run on the looper of the thread that built this object.
        this.handler = new Handler();
    }

    public final void start() {
        // Prevents a second pending tick, which would run the task twice per interval.
        if (!this.running) {
            this.handler.postDelayed(this.tick, this.intervalMs);
            this.running = true;
        }
    }

    public final void stop() {
        this.handler.removeCallbacks(this.tick);
        this.running = false;
    }
}
