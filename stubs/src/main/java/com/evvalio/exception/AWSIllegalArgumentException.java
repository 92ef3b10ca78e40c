// Stand-in for the platform: the platform's exception type.
package com.evvalio.exception;

public class AWSIllegalArgumentException extends AWSException {
    public AWSIllegalArgumentException(String message) {
        super(message);
    }

    /** the argument and what is wrong with it (EMPT: empty) */
    public AWSIllegalArgumentException(String argument, String problem) {
        super(argument + ":" + problem);
    }

    public AWSIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWSIllegalArgumentException(Throwable cause) {
        super(cause);
    }
}
