// Stand-in for the platform: reads the message of an exception.
package com.evvalio.exception;

public class ExceptionUtil {
    public static String getMessage(Throwable e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
}
