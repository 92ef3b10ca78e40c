// Stand-in for the platform: an @formula that cannot be evaluated.
package com.evvalio.exception;

public class AWSExpressionException extends AWSException {

    public AWSExpressionException(String msg) {
        super(msg);
    }
}
