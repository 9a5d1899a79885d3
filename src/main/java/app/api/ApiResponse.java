package app.api;

/**
 * The server's answer: status "OK" on success, else an error code and a message.
 */
public class ApiResponse {
    public String status;
    public String errorCode;
    public String message;
}
