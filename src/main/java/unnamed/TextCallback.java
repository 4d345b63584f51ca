/*
 * Receives a load's outcome: a typed result through onSuccess, or a Throwable through onError.
 */
package unnamed;

interface TextCallback<T> {
    void onSuccess(T result);

    void onError(Throwable error);
}
