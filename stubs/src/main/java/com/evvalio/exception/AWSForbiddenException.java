// Stand-in for the platform: the platform's exception type.
package com.evvalio.exception;

public class AWSForbiddenException extends AWSException {
    public AWSForbiddenException(String message) {
        super(message);
    }

    public AWSForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWSForbiddenException(Throwable cause) {
        super(cause);
    }
}
