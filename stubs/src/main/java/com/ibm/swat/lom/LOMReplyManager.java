package com.ibm.swat.lom;

import java.io.IOException;
import java.util.Map;

/**
 * Replacement for the LOM client library's reply manager: takes the replies off the reply queue
 * of the LOM server stand-in. The certificate and key store settings are kept only.
 */
public class LOMReplyManager extends MQClient {

    public void init(String ldapHostName, String applicationDN, String kdbFile, String kdbPsw, String certSearchBase,
            String certSearchFilter) throws LOMException {
        initClient(applicationDN, kdbFile, kdbPsw);
    }

    public void init(Map<String, ?> parms) throws LOMException {
        initClient(parms);
    }

    /** The next reply on the queue, or null when it is empty. */
    public LOMReply getNextReply() throws LOMException {
        byte[] message = exchange(null);
        if (message == null) {
            return null;
        }
        try {
            return new LOMReply(message);
        } catch (IOException e) {
            throw new LOMException("Unreadable reply message: " + e);
        }
    }

    public void decryptReply(LOMReply reply) throws LOMException {
        try {
            reply.decrypt();
        } catch (IllegalArgumentException e) {
            throw new LOMException("Unable to decrypt the reply: " + e.getMessage());
        }
    }
}
