package com.jalbevio.dnotes;

import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.jalbevio.dnotes.async.BackgroundRunner;
import com.jalbevio.dnotes.fragments.MainRecyclerFragment;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is a new process: drops what the app and FileProvider keep in statics, which Robolectric
 * carries over, and after the test waits for the background work it left running, which would
 * otherwise land in the next test's database.
 */
public final class AppStatics extends ExternalResource {

    @Override
    protected void before() {
        ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MainRecyclerFragment.class, "hasShownNotes", false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Override
    protected void after() {
        try {
            CountDownLatch serialDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(serialDone::countDown);
            serialDone.await(10, TimeUnit.SECONDS);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int i = 0; i < 1000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
                Thread.sleep(10);
            }
            Object runner = ReflectionHelpers.getStaticField(BackgroundRunner.class, "executor");
            if (runner != null) {
                ExecutorService runnerPool = ReflectionHelpers.getField(runner, "executor");
                runnerPool.shutdown();
                runnerPool.awaitTermination(10, TimeUnit.SECONDS);
                ReflectionHelpers.setStaticField(BackgroundRunner.class, "executor", null);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
