// Stand-in for the platform: an error of the messaging layer.
package com.evvalio.messaging;

public class RuntimeMessagingException extends RuntimeException {
    public RuntimeMessagingException(Throwable cause) {
        super(cause);
    }
}
