// Stand-in for the platform: the platform's exception type.
package com.evvalio.exception;

public class AWSIllegalArgumentException extends AWSException {
    public AWSIllegalArgumentException(String message) {
        super(message);
    }

    public AWSIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWSIllegalArgumentException(Throwable cause) {
        super(cause);
    }

    /** with the platform's error code */
    public AWSIllegalArgumentException(String message, String code) {
        super(message + " [" + code + "]");
    }
}
