package com.tallador.SubmarineSoundsLite;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every {@link #delay} ms for as long as {@link #running} is set.
 * The owner posts {@link #runnable} and sets {@link #running}; clearing it ends the repeats.
 */
public class DelayedRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public boolean running;
    /**
     * Half a second; read at each repost, so a change applies from the next run.
     */
    public long delay = 500;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so clearing running stops the next repost, but a run
                // already posted still happens once.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
