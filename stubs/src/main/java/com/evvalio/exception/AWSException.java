// Stand-in for the platform: the platform's exception type.
package com.evvalio.exception;

public class AWSException extends RuntimeException {
    public AWSException(String message) {
        super(message);
    }

    public AWSException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWSException(Throwable cause) {
        super(cause);
    }
}
