// Stand-in for the platform: an error of an @-formula.
package com.evvalio.exception;

public class AWSExpressionException extends AWSException {
    public AWSExpressionException(String message) {
        super(message);
    }
}
