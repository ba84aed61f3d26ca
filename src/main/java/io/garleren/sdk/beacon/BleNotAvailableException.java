/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package io.garleren.sdk.beacon;

public class BleNotAvailableException extends RuntimeException{
    private static final long serialVersionUID = 2242747823097637729L;

    public BleNotAvailableException(String message){
        super(message);
    }
}
