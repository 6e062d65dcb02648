package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The one thread on which database work runs, in the order it was handed over.
 */
public final class DBThread {

    private static final String TAG = "DBThread";

    private static volatile Thread dbThread;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DBThread");
        thread.setDaemon(true);
        // Recorded so that makeAction can tell when it is already running on this thread.
        dbThread = thread;
        return thread;
    });

    private DBThread() {
    }

    /**
     * Runs holder.param on the database thread and returns when it is done (inline when already
     * on that thread). An exception of the action is thrown here.
     */
    public static void makeAction(final DBParamHolder holder) {
        if (holder == null || holder.param == null)
            return;
        // Run inline, because waiting on the single database thread from that same thread would
        // never return.
        if (Thread.currentThread() == dbThread) {
            holder.param.run(holder);
            return;
        }
        Future<?> future = executor.submit(() -> holder.param.run(holder));
        // Interrupts do not stop the wait, so the action is always finished on return; the
        // interrupt flag is restored afterwards.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    future.get();
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    // Unchecked throwables are rethrown unchanged; anything else is wrapped in a
                    // RuntimeException.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException)
                        throw (RuntimeException) cause;
                    if (cause instanceof Error)
                        throw (Error) cause;
                    throw new RuntimeException(cause);
                }
            }
        } finally {
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    /** Queues the action (with a new DBParamHolder) on the database thread and returns. */
    public static void makeAction(final DBAction action) {
        if (action == null)
            return;
        executor.execute(() -> {
            DBParamHolder holder = new DBParamHolder();
            holder.param = action;
            try {
                action.run(holder);
            } catch (RuntimeException e) {
                // No caller waits for a queued action, so its failure is only logged.
                TropoLogger.e(TAG, e, "database action failed");
            }
        });
    }
}
