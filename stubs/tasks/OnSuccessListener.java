package tasks;

/**
 * Stand-in for Play's OnSuccessListener.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
