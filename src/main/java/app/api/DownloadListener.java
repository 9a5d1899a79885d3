package app.api;

/**
 * Outcome of one download from the game's server.
 */
public interface DownloadListener {

    /** The body arrived: its text when text was asked for, and its bytes. */
    void onSuccess(String text, byte[] bytes);

    /** The download failed; the cause may be null. */
    void onError(Throwable t);

    /** There was no internet connection, so nothing was sent. */
    void onNoInternet();
}
