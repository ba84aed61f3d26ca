package io.garleren.sdk.network;

/**
 * The outcome of a KATPostReqAsync, on the main thread.
 */
public interface KATRequestDone {
    void KATRequestSuccess(KATResponse response);

    /**
     * responseCode is -1 where no response came; errorMessage then holds the exception text.
     */
    void KATRequestFailed(int responseCode, String errorMessage);
}
