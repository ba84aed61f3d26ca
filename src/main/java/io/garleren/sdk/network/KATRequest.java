package io.garleren.sdk.network;

import java.util.Map;

/**
 * A payload, the url it goes to and extra request headers (may be null).
 */
public class KATRequest {
    private final KATRequestPayload payload;
    private final String url;
    private final Map<String, String> headers;

    /**
     * headers may be null; then only KATPostReqAsync's own headers go out.
     */
    public KATRequest(KATRequestPayload payload, String url, Map<String, String> headers) {
        this.payload = payload;
        this.url = url;
        this.headers = headers;
    }

    public KATRequestPayload getPayload() {
        return payload;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
