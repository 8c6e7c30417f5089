package com.ibm.di.exceptions;

/**
 * Stand-in for the directory-integrator host's exception that skips the current entry.
 */
public class SkipEntryException extends Exception {

    private static final long serialVersionUID = 1L;

    public SkipEntryException(String message) {
        super(message);
    }
}
