// Stand-in for the platform: the platform's exception type.
package com.evvalio.exception;

public class AWSAPIException extends AWSException {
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
