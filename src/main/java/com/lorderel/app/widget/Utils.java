/*
 * Runs an AsyncTask on the pool executor rather than the default serial queue.
 */
package com.lorderel.app.widget;

import android.os.AsyncTask;

public class Utils {

    /**
     * Starts the task on the shared thread pool, so several tasks run at once instead of one after
     * another.
     */
    @SafeVarargs
    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
