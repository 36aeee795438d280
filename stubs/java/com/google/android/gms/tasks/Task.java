// Stand-in for Play services' Task: the real library is not served here. A plain completable
// result holder; continuations run on the executor they are given.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class Task<TResult> {
    private final Object lock = new Object();
    private final List<Runnable> onComplete = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {}

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /** Throws IllegalStateException while running and RuntimeExecutionException after a failure. */
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    /** The failure, or null while running or after a success. */
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    /**
     * Once this task completes, runs the continuation on the executor; the returned task completes
     * as the task that the continuation returns. A continuation that throws, returns null or
     * cannot be scheduled fails the returned task.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWithTask(
            Executor executor,
            Continuation<TResult, Task<TContinuationResult>> continuation
    ) {
        Task<TContinuationResult> next = new Task<>();
        whenComplete(() -> {
            try {
                executor.execute(() -> {
                    Task<TContinuationResult> inner;
                    try {
                        inner = continuation.then(this);
                    } catch (Exception e) {
                        next.setException(e);
                        return;
                    }
                    if (inner == null) {
                        next.setException(new NullPointerException("Continuation returned null"));
                        return;
                    }
                    inner.whenComplete(() -> next.completeLike(inner));
                });
            } catch (RuntimeException e) {
                // For example a RejectedExecutionException from an executor that was shut down.
                next.setException(e);
            }
        });
        return next;
    }

    void setResult(TResult value) {
        complete(value, null);
    }

    void setException(Exception failure) {
        complete(null, failure == null ? new NullPointerException("null exception") : failure);
    }

    /** Blocks until complete, without limit when nanos is negative; false if the time ran out. */
    boolean awaitCompletion(long nanos) throws InterruptedException {
        synchronized (lock) {
            long deadline = System.nanoTime() + nanos;
            while (!complete) {
                if (nanos < 0) {
                    lock.wait();
                    continue;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return true;
        }
    }

    private void completeLike(Task<TResult> source) {
        TResult value;
        Exception failure;
        synchronized (source.lock) {
            value = source.result;
            failure = source.exception;
        }
        complete(value, failure);
    }

    private void whenComplete(Runnable action) {
        synchronized (lock) {
            if (!complete) {
                onComplete.add(action);
                return;
            }
        }
        action.run();
    }

    private void complete(TResult value, Exception failure) {
        List<Runnable> actions;
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = failure;
            lock.notifyAll();
            actions = new ArrayList<>(onComplete);
            onComplete.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }
}
