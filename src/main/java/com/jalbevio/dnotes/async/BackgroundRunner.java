/*
 * Runs a callback's produce step on a shared six-thread pool, created lazily on first use, then
 * passes the result to deliver on the activity's UI thread.
 */
package com.jalbevio.dnotes.async;

import android.app.Activity;

public final class BackgroundRunner {
    private static TaskExecutor executor;

    private static TaskExecutor getExecutor() {
        executor = (executor == null) ? new TaskExecutor(6) : executor;
        return executor;
    }

    public static <T> void runInBackground(Activity activity, Callback<T> callback) {
        getExecutor().execute(() -> {
            T result = callback.produce();
            activity.runOnUiThread(() -> callback.deliver(result));
        });
    }

    public interface Callback<T> {
        T produce();

        void deliver(T result);
    }
}
