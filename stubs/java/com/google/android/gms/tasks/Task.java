/*
 * Stand-in for Play services' Task: the result of an asynchronous call, here always complete.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs inline; Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
