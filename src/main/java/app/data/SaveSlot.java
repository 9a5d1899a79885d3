/*
 * Mutable timestamp and token pair, replaced together by set; unset values read 0 and null.
 */
package app.data;

public class SaveSlot {
    private long timestamp;
    private String    token;

    public long getTimestamp() { return timestamp; }
    public String    getToken()     { return token;     }

    public void set(long timestamp, String token) {
        this.timestamp = timestamp;
        this.token     = token;
    }

}
