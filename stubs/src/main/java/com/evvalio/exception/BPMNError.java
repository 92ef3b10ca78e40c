// Stand-in for the platform: a business error raised by a process/form event, with its error code.
package com.evvalio.exception;

public class BPMNError extends AWSException {
    private final String errorCode;

    public BPMNError(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
