package com.htc.lib2.opensense.social;

/**
 * The social host answered a request with an error.
 */
public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}
