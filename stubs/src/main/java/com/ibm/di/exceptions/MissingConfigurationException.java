package com.ibm.di.exceptions;

/**
 * Stand-in for the directory-integrator host's exception for a missing or wrong setting.
 */
public class MissingConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MissingConfigurationException(String component, String item) {
        super(component + ": missing or invalid configuration: " + item);
    }
}
