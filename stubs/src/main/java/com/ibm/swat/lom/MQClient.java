package com.ibm.swat.lom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

/**
 * Part of the LOM client library replacement: the queue settings and the client credentials that
 * LOM and LOMReplyManager share, and the exchange with the LOM server stand-in (LOMServer), which
 * takes the message queue's place. The queue manager, channel and security exit are kept only.
 */
abstract class MQClient {

    private String mqQManager = LOMConstant.DEFAULT_MQ_QUEUE_MANAGER;
    private String mqQName = "LOMQ";
    private String mqChannel = LOMConstant.DEFAULT_MQ_CHANNEL;
    private String mqHostName = "localhost";
    private int mqPort = 1414;
    private boolean useGWASecurityExit;

    protected String clientDn;
    protected String keyStorePassword;

    public void setMQQManager(String mqQManager) {
        this.mqQManager = mqQManager;
    }

    public void setMQQName(String mqQName) {
        this.mqQName = mqQName;
    }

    public void setMQChannel(String mqChannel) {
        this.mqChannel = mqChannel;
    }

    public void setMQHostName(String mqHostName) {
        this.mqHostName = mqHostName;
    }

    public void setMQPort(int mqPort) {
        this.mqPort = mqPort;
    }

    public void setUseGWASecurityExit(boolean useGWASecurityExit) {
        this.useGWASecurityExit = useGWASecurityExit;
    }

    /** Drops the key store password. */
    public void clearSensitiveData() {
        keyStorePassword = null;
    }

    /** Takes the client's credentials; nothing is read from the key store. */
    protected void initClient(String dn, String keyStoreFile, String password) throws LOMException {
        if (dn == null || dn.trim().isEmpty()) {
            throw new LOMException("Missing LOM client DN");
        }
        if (keyStoreFile == null || !new File(keyStoreFile).isFile() || !new File(keyStoreFile).canRead()) {
            throw new LOMException("Unable to read LOM client key store '" + keyStoreFile + "'");
        }
        if (password == null || password.isEmpty()) {
            throw new LOMException("Missing LOM client key store password");
        }
        clientDn = dn;
        keyStorePassword = password;
    }

    protected void initClient(Map<String, ?> parms) throws LOMException {
        initClient(value(parms, "com.ibm.ed.lom.client.dn"), value(parms, "com.ibm.ed.lom.client.key.store.file"),
                value(parms, "com.ibm.ed.lom.client.key.store.password"));
    }

    protected static String value(Map<String, ?> parms, String key) {
        Object value = parms.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Puts a message on the queue (message not null) or takes the next one off it; returns the
     * message taken, null when the queue is empty.
     */
    protected byte[] exchange(byte[] message) throws LOMException {
        try (Socket socket = new Socket(mqHostName, mqPort)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(message == null ? "GET" : "PUT");
            out.writeUTF(mqQName);
            if (message != null) {
                out.writeInt(message.length);
                out.write(message);
            }
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        } catch (IOException e) {
            throw new LOMException("Unable to reach the LOM server at " + mqHostName + ":" + mqPort + ": " + e);
        }
    }
}
