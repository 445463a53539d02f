// Stand-in for Google Play services' Task, written for this app: Robolectric has no Google Play
// services. A task here is already complete when it is handed out, and a listener added to it
// runs at once if the task ended its way.
package com.google.android.gms.tasks;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnCanceledListener { void onCanceled(); }
    public interface OnFailureListener { void onFailure(Exception error); }

    private final T result;
    private final boolean canceled;
    private final Exception error;

    private Task(T result, boolean canceled, Exception error) {
        this.result = result;
        this.canceled = canceled;
        this.error = error;
    }

    public static <T> Task<T> succeeded(T result) { return new Task<>(result, false, null); }

    public static <T> Task<T> canceled() { return new Task<>(null, true, null); }

    public static <T> Task<T> failed(Exception error) { return new Task<>(null, false, error); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!canceled && error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        if (canceled) listener.onCanceled();
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
