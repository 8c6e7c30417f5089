package com.ibm.di.server;

/**
 * Stand-in for the directory-integrator host's connector mode (0 Iterator, 4 AddOnly).
 */
public class ConnectorMode {

    private final int mode;

    public ConnectorMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
