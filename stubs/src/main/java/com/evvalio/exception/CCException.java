// Stand-in for the platform: an error of the connection center.
package com.evvalio.exception;

public class CCException extends AWSException {
    public CCException(String message) {
        super(message);
    }

    public CCException(String message, Throwable cause) {
        super(message, cause);
    }

    public CCException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
