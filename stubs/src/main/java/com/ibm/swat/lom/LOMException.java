package com.ibm.swat.lom;

/**
 * Replacement for the LOM client library's checked exception.
 */
public class LOMException extends Exception {

    private static final long serialVersionUID = 1L;

    public LOMException(String message) {
        super(message);
    }
}
