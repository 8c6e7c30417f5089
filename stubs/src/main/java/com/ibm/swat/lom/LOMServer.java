/*
 * Holds named byte queues in a map and serves them over loopback sockets, one connection and one
 * operation at a time, from the thread that calls run. A PUT to the request queue never stores the
 * envelope: process applies its LDIF to the in-memory directory and the reply lands on the reply
 * queue; close stops both.
 */
package com.ibm.swat.lom;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Stand-in for the LOM server and for the message queue between it and its clients. It keeps
 * named queues in memory and listens on this machine. Each envelope put on the request queue is
 * processed at once: its LDIF change record is applied to an in-memory directory holding BASE_DN,
 * and a reply (exploiter DN and transaction ID from the envelope, the LDAP result, the LDIF) is
 * put on the reply queue.
 * <p>
 * Usage: java com.ibm.swat.lom.LOMServer [PORT [REQUEST_QUEUE [REPLY_QUEUE [BASE_DN]]]]
 */
public class LOMServer {

    /** Only the thread in run() uses the queues. */
    private final Map<String, Queue<byte[]>> queues = new HashMap<String, Queue<byte[]>>();
    private final String requestQueue;
    private final String replyQueue;
    private final InMemoryDirectoryServer directory;
    private final ServerSocket serverSocket;

    public LOMServer(int port, String requestQueue, String replyQueue, String baseDn)
            throws LDAPException, IOException {
        this.requestQueue = requestQueue;
        this.replyQueue = replyQueue;
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        RDN rdn = new DN(baseDn).getRDN();
        Entry base = new Entry(baseDn);
        for (int i = 0; i < rdn.getAttributeNames().length; i++) {
            base.addAttribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]);
        }
        directory.add(base);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Serves one client at a time until the socket is closed. */
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // Each connection carries one request: PUT, queue name, length and bytes, answered
                // by 0; any other operation polls the queue, answered by the length, or -1 when
                // empty, then the bytes.
                String operation = in.readUTF();
                String name = in.readUTF();
                if (operation.equals("PUT")) {
                    byte[] message = new byte[in.readInt()];
                    in.readFully(message);
                    if (name.equals(requestQueue)) {
                        queue(replyQueue).add(process(message));
                    } else {
                        queue(name).add(message);
                    }
                    out.writeInt(0);
                } else {
                    byte[] message = queue(name).poll();
                    out.writeInt(message == null ? -1 : message.length);
                    if (message != null) {
                        out.write(message);
                    }
                }
                out.flush();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("LOMServer: " + e);
                }
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        directory.shutDown(true);
    }

    private Queue<byte[]> queue(String name) {
        return queues.computeIfAbsent(name, key -> new ArrayDeque<byte[]>());
    }

    /** Applies the envelope's LDIF change record and returns the reply message. */
    private byte[] process(byte[] envelope) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(envelope));
        String id = in.readUTF();
        String clientDn = in.readUTF();
        String charset = in.readUTF();
        byte[] encoded = new byte[in.readInt()];
        in.readFully(encoded);
        String ldif = new String(encoded, charset);
        boolean entitled = !clientDn.trim().isEmpty();
        int ldapRc = ResultCode.INSUFFICIENT_ACCESS_RIGHTS_INT_VALUE;
        String ldapMessage = "Not entitled";
        if (entitled) {
            try {
                LDAPResult result = LDIFReader.decodeChangeRecord(true, ldif.split("\\r?\\n")).processChange(directory);
                ldapRc = result.getResultCode().intValue();
                ldapMessage = result.getResultCode().getName();
            } catch (LDAPException e) {
                ldapRc = e.getResultCode().intValue();
                ldapMessage = e.getMessage();
            } catch (LDIFException e) {
                ldapRc = ResultCode.DECODING_ERROR_INT_VALUE;
                ldapMessage = e.getMessage();
            }
        }
        System.out.println("LOMServer: transaction '" + id + "' from '" + clientDn + "': LDAP " + ldapRc + " "
                + ldapMessage);
        return LOMReply.toMessage(clientDn, id, entitled ? 0 : 1, entitled ? "Entitled" : "No client DN", ldapRc,
                ldapMessage, ldif);
    }

    public static void main(String[] args) throws Exception {
        LOMServer server = new LOMServer(args.length > 0 ? Integer.parseInt(args[0]) : 1414,
                args.length > 1 ? args[1] : "LOMQ", args.length > 2 ? args[2] : "LOMREPLYQ",
                args.length > 3 ? args[3] : "o=example.com");
        System.out.println("LOMServer: listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getPort() + "; requests on '" + server.requestQueue + "', replies on '"
                + server.replyQueue + "'");
        server.run();
    }
}
