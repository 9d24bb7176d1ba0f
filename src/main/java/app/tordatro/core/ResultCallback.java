package app.tordatro.core;

public interface ResultCallback {
    void onResult(Object result, String errorMessage);
}
