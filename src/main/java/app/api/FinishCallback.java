package app.api;

/**
 * Outcome of one command sent to the game's server.
 */
public interface FinishCallback {

    /** The request could not be built or sent, or the answer could not be read. */
    void onException(Throwable t);

    /** The server answered with another status than OK. */
    void onFailure(String errorCode, ApiResponse response);

    void onSuccess(ApiResponse response);
}
