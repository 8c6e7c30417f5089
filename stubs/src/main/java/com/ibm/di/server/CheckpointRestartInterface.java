/*
 * Declares checkpoint and restart callbacks only.
 */
package com.ibm.di.server;

import com.ibm.di.entry.Entry;

/**
 * Stand-in for the directory-integrator host's checkpoint/restart interface.
 */
public interface CheckpointRestartInterface {

    boolean isCheckpointRestartEnabled(int checkpointPosition);

    Entry getCheckpointInformation() throws Exception;

    void prepareForRestart(ALState alState, Entry checkpointEntry, int checkpointPosition) throws Exception;
}
