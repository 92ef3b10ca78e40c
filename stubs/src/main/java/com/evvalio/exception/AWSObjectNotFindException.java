// Stand-in for the platform: the platform's exception type.
package com.evvalio.exception;

public class AWSObjectNotFindException extends AWSException {
    public AWSObjectNotFindException(String message) {
        super(message);
    }

    public AWSObjectNotFindException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWSObjectNotFindException(Throwable cause) {
        super(cause);
    }
}
