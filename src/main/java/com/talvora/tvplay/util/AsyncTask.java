/*
 * Extends the platform AsyncTask only to add a shared fixed pool of two threads, which callers
 * pass to executeOnExecutor.
 */
package com.talvora.tvplay.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform AsyncTask plus an executor of two worker threads, shared by the screens' loaders so
 * that a page load and an image load can run side by side without waiting on the serial executor.
 */
public abstract class AsyncTask<Params, Progress, Result> extends
        android.os.AsyncTask<Params, Progress, Result> {

    /**
     * Threads are numbered by a counter starting at 1, so the first two get #1 and #2 in their
     * names.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TvPlayAsyncTask #" + mCount.getAndIncrement());
            // Daemon threads do not keep the process's JVM alive when it exits.
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * At most two tasks run at once; further tasks wait in the pool's unbounded queue.
     */
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2,
            sThreadFactory);
}
