package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play's Task: the result of an asynchronous call, set once by the asset pack
 * stand-in. Listeners run when it completes, or at once when added after that.
 */
public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private RuntimeException failure;

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) {
            listener.onComplete(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(task -> {
            if (failure == null) {
                listener.onSuccess(result);
            }
        });
    }

    /** Throws the failure of a failed task. */
    public T getResult() {
        if (failure != null) {
            throw failure;
        }
        return result;
    }

    public void setResult(T result) {
        this.result = result;
        complete();
    }

    public void setException(RuntimeException failure) {
        this.failure = failure;
        complete();
    }

    private void complete() {
        complete = true;
        for (OnCompleteListener<T> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }
}
