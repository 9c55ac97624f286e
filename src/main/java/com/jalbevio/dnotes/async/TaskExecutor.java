/*
 * Wraps a Java ExecutorService, either one worker thread or a fixed pool of the given size, and
 * hands each task to it, returning itself so calls can be chained.
 */
package com.jalbevio.dnotes.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private final ExecutorService executor;
    private final List<Runnable> pending;

    TaskExecutor() {
        executor = Executors.newSingleThreadExecutor();
        pending = new ArrayList<>();
    }

    TaskExecutor(int processors) {
        executor = Executors.newFixedThreadPool(processors);
        pending = new ArrayList<>();
    }

    public TaskExecutor execute(Runnable task) {
        if (executor != null) executor.execute(task);
        return this;
    }
}
