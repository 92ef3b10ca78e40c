// Stand-in for the platform: the platform's exception type.
package com.evvalio.exception;

public class AWSDataAccessException extends AWSException {
    public AWSDataAccessException(String message) {
        super(message);
    }

    public AWSDataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWSDataAccessException(Throwable cause) {
        super(cause);
    }
}
