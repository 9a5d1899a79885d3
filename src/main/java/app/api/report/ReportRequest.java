package app.api.report;

import app.api.ApiParams;

/**
 * A downloaded file whose size did not match the sizes list, reported to the game's server.
 */
public class ReportRequest extends ApiParams {
    public String deviceId;
    /**
     * Name of the downloaded file whose size did not match.
     */
    public String filename;

    /**
     * Empty constructor; the fields are then set directly.
     */
    public ReportRequest() {
    }

    public ReportRequest(String deviceId, String filename) {
        this.deviceId = deviceId;
        this.filename = filename;
    }
}
