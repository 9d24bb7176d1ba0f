/*
 * Generic callback receiving a typed result together with an error message.
 */
package app.tordatro.core;

public interface ResultCallback<T> {
    void onResult(T result, String errorMessage);
}
