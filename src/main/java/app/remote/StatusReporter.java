package app.remote;

/**
 * Where a file transfer and the tasks report their progress and failures, one line at a time.
 */
public interface StatusReporter {
    void log(String message);
}
