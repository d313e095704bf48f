package com.garvevik.chickadee;

/** Runs the wrapped task at each run(); whoever posts it decides how often. */
public class RepeatingRunnable implements Runnable {
    private final Runnable task;

    public RepeatingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }
}
