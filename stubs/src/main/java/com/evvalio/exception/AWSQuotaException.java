// Stand-in for the platform: the licence does not allow the function.
package com.evvalio.exception;

public class AWSQuotaException extends AWSException {
    public AWSQuotaException(String message) {
        super(message);
    }
}
