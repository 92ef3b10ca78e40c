// Stand-in for the platform: the error of an SDK API call (not an AWSException: callers catch both apart).
package com.evvalio.exception;

public class AWSAPIException extends RuntimeException {
    public AWSAPIException(String message) {
        super(message);
    }

    public AWSAPIException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWSAPIException(Throwable cause) {
        super(cause);
    }
}
