// Stand-in for the platform: a BPMN definition that cannot be read or is not valid.
package com.evvalio.exception;

public class BPMNDefException extends Exception {
    private static final long serialVersionUID = 1L;

    public BPMNDefException(String message) {
        super(message);
    }
}
