/*
 * Holds one finished match's details as public fields, which are sent as the JSON parameters of a
 * server command.
 */
package app.api.match;

import app.api.ApiParams;

/**
 * A finished match, reported to the game's server.
 */
public class MatchRequest extends ApiParams {
    public String deviceId;
    public String category;
    public int pieceCount;
    public boolean rotation;
    public int photoId;
    public int seconds;

    /**
     * Leaves every field at its default: null, 0 or false.
     */
    public MatchRequest() {
    }

    public MatchRequest(String deviceId, String category, int pieceCount, boolean rotation, int photoId, int seconds) {
        this.deviceId = deviceId;
        this.category = category;
        this.pieceCount = pieceCount;
        this.rotation = rotation;
        this.photoId = photoId;
        this.seconds = seconds;
    }
}
