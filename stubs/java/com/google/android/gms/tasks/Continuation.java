// Stand-in for Play services' Continuation: the real library is not served here.
package com.google.android.gms.tasks;

/** Work run after a task completes; it receives the finished task, successful or not. */
public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
