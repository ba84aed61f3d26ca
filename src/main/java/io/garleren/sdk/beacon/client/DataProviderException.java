package io.garleren.sdk.beacon.client;

/**
 * A beacon data provider failed.
 */
public class DataProviderException extends Exception {
    /**
     * A fixed id keeps serialized exceptions readable while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public DataProviderException(String message) {
        super(message);
    }
}
