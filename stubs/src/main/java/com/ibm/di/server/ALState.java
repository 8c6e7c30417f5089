package com.ibm.di.server;

/**
 * Stand-in for the directory-integrator host's assembly-line state, handed to prepareForRestart.
 */
public class ALState {
}
