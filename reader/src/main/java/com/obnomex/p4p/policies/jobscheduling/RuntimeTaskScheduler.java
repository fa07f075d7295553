package com.obnomex.p4p.policies.jobscheduling;

import com.obnomex.util.FF;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class provides (Single) scheduler for simple short resource-light tasks that can be executed in a serial manner;
 * perfect replacement for Timer instances of original Java :)
 */
public class RuntimeTaskScheduler {
    public static final long MAX_TASK_EXECUTION_TIME = 1000; //MAX ALLOWED TIME IN MILLISECONDS

    protected ScheduledExecutorService mShortTaskSchedulingExecutor;

    public RuntimeTaskScheduler() {
        // One worker thread runs every task in turn, so a slow task delays all later ones. This is
        // why tasks must stay short.
        mShortTaskSchedulingExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Schedules the task once after initialDelay milliseconds, or repeatedly every period milliseconds if period is
     * positive.
     */
    public synchronized void shortTask(final Runnable task, final int initialDelay, final int period) {
        // A zero or negative period means a single run after initialDelay.
        if (period <= 0) {
            mShortTaskSchedulingExecutor.schedule(new TimedRunnable(task),
                    initialDelay, TimeUnit.MILLISECONDS); //elements are executed in FIFO order
        } else {
            // With one thread, a run that takes longer than period makes the next run start late.
            // Runs never overlap.
            mShortTaskSchedulingExecutor.scheduleAtFixedRate(new TimedRunnable(task), initialDelay, period,
                    TimeUnit.MILLISECONDS); //elements are executed in FIFO order
        }
    }

    /**
     * This class is simple wrapper around task which is intended to enforce execution policy on tasks executed
     * within this scheduler - the tasks MUST have short time execution, be lightweight and MUST NOT be
     * long-running downloads/uploads etc. nor any other complex/heavy business block. These should all be executed with
     * helper threads. This tasks should be used exactly for handling all these workers and simple logic. In reference
     * to Android's WARN/ANR - should have defined MAX time for finishing execution.
     */
    final private class TimedRunnable implements Runnable {
        Runnable task;

        TimedRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public final void run() {
            long startTime = System.currentTimeMillis();
            try {
                // Every Throwable is caught here, so a failing run never reaches the executor. At
                // fixed rate, a run that throws would stop all later runs.
                task.run();
            } catch (Throwable e) {
            }
            long endTime = System.currentTimeMillis();
            long executionTime = endTime - startTime;
            // The time is measured even when the task threw. For example, a 1200 ms run fails this
            // check against the 1000 ms limit.
            FF.assertTrue(executionTime <= MAX_TASK_EXECUTION_TIME); //execution lasted longer than allowed!!!
        }
    }
}
