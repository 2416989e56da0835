/*
 * Plain stand-in for Google Play services' Task, as the Firebase stand-in uses it: a task that
 * has already succeeded, so a success listener is called at once with its result.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
