package io.garleren.sdk.network;

/**
 * A server's answer: its status code and body.
 */
public class KATResponse {
    private final int statusCode;
    private final String body;

    /**
     * For codes from 400 up, body is the error stream's text; it is empty where there is none.
     */
    public KATResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
