package app.api;

/**
 * The body of a request to the game's server: the command and its parameters as JSON.
 */
public class ApiRequest {
    public String command;
    public String params;

    public ApiRequest() {
    }

    public ApiRequest(String command, String params) {
        this.command = command;
        this.params = params;
    }
}
