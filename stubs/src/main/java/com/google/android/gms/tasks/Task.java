// Stand-in for com.google.android.gms.tasks.Task (Google Play services), not the real SDK: the Firebase stand-ins do
// their work before they return a Task, so it is always complete and a listener is called before
// addOnCompleteListener returns.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;

    private final Exception exception;

    /**
     * @param exception null when the work succeeded
     */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }
}
