package tasks;

/**
 * Listener for receiving a success result.
 *
 * @param <TResult> The type of the result.
 */
public interface OnSuccessListener<TResult> {
    /**
     * Called with the result value on success.
     * @param result The result value.
     */
    void onSuccess(TResult result);
}
