package com.rensalix.util;

/**
 * Runs a task repeatedly on its own thread, waiting the given interval between ticks.
 */
public abstract class PeriodicTask implements Runnable {
    private final Object lock = new Object();
    private long intervalMillis = 1000;
    private Thread thread;
    /**
     * Starts as true. start sets it again anyway, so a task that was stopped can run again.
     */
    private boolean running = true;

    /**
     * @param intervalMillis the time (in milliseconds) to wait between ticks;
     *                       -1 runs the ticks without waiting.
     */
    public PeriodicTask(long intervalMillis) {
        thread = null;
        this.intervalMillis = intervalMillis;
    }

    private synchronized void setRunning(boolean value) {
        running = value;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onTick() {
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    /**
     * running is set before the thread starts, so the loop cannot see a stale false and exit at
     * once.
     */
    public final void start() {
        this.setRunning(true);
        this.thread = new Thread(this, this.getClass().getSimpleName());
        this.thread.start();
    }

    /**
     * The interrupt wakes a pending wait so the loop can notice running is false. join gives up
     * after 1000 ms, and an interrupted join is ignored.
     */
    public final void stop() {
        this.setRunning(false);
        this.thread.interrupt();
        try {
            this.thread.join(1000);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public final void run() {
        onStart();
        // Nothing in this class notifies lock. So with 0, wait(0) blocks until stop() interrupts,
        // both here and between ticks.
        if (intervalMillis == 0) {
            synchronized (lock) {
                try {
                    lock.wait(intervalMillis);
                } catch (InterruptedException e) {
                }
            }
        }
        while (isRunning()) {
            onTick();
            // With -1 there is no wait. Any other negative interval makes Object.wait throw
            // IllegalArgumentException, which ends run without calling onStop.
            if (intervalMillis == -1) continue;
            synchronized (lock) {
                try {
                    lock.wait(intervalMillis);
                } catch (InterruptedException e) {
                }
            }
        }
        onStop();
        Logger2.log(this, "run: terminated");
    }
}
