package tasks;

/**
 * Stand-in for Play's OnCompleteListener.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
