/*
 * Runs GetReplyQ as a separate JVM against a LOMServer started for each test and loaded with two
 * replies, made by sending the same LDIF twice as T1 and T2. The tool reads a properties file
 * written by properties. It takes -p for that file, -s to stop when the queue is empty and -t for
 * a time limit, and passes whatever follows its own options to the reply-queue processor. The
 * output is checked for the default processor's records and messages, and the exit code for each
 * failure.
 */
package com.ibm.ed.tool.lom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ed.TestSupport;
import com.ibm.ed.util.lom.IReplyQProcessor;
import com.ibm.swat.lom.LOMReply;
import com.ibm.swat.lom.LOMServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** GetReplyQ as a process of its own, against the LOM server stand-in in this JVM. */
public class GetReplyQTest {

    private static final String LDIF = "dn: cn=Alice,o=example.com\nobjectClass: person\ncn: Alice\nsn: A\n";

    private LOMServer server;

    @Before
    public void startServerWithTwoReplies() throws Exception {
        server = TestSupport.startLomServer();
        TestSupport.send(server, LDIF, LDIF);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * extra holds key and value pairs; a null value removes the key instead of setting it, which
     * exitCodes uses to drop the reply queue.
     */
    private String properties(int port, String... extra) throws Exception {
        Properties props = new Properties();
        props.setProperty("com.ibm.ed.lom.client.keystore", "pom.xml");
        props.setProperty("com.ibm.ed.lom.client.keystore.password", "secret");
        props.setProperty("com.ibm.ed.lom.client.application.dn", "cn=client,o=example.com");
        props.setProperty("com.ibm.ed.lom.mq.host", "localhost");
        props.setProperty("com.ibm.ed.lom.mq.port", String.valueOf(port));
        props.setProperty("com.ibm.ed.lom.mq.reply.queue", "REPLY");
        for (int i = 0; i < extra.length; i += 2) {
            if (extra[i + 1] == null) {
                props.remove(extra[i]);
            } else {
                props.setProperty(extra[i], extra[i + 1]);
            }
        }
        File file = File.createTempFile("getreplyq", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        return file.getPath();
    }

    private static TestSupport.Run getReplyQ(String... args) throws Exception {
        return TestSupport.run(Collections.<String>emptyList(), "com.ibm.ed.tool.lom.GetReplyQ", args);
    }

    @Test
    public void printsEveryReplyAndStopsAtTheEnd() throws Exception {
        TestSupport.Run run = getReplyQ("-p", properties(server.getPort()), "-s");
        assertEquals(run.output, 0, run.exitCode);
        // One reply record up to ldapRc, filled in with 0 for T1 and 68 for T2, because the second
        // add of the same DN is refused.
        String record = "dn: cn=client,o=example.com\nentitlementRc: 0\nentitlementMessage: Entitled\nldapRc: %d\n";
        assertTrue(run.output, run.output.contains(String.format(record, 0)));
        assertTrue(run.output, run.output.contains(String.format(record, 68)));
        // The double colon marks a base64 value in LDIF, so the LDIF that was sent comes back
        // encoded.
        assertTrue(run.output, run.output.contains("transactionId: T1\nsuccess: true\nldif:: "
                + Base64.getEncoder().encodeToString(LDIF.getBytes()) + "\n"));
        assertTrue(run.output, run.output.contains("transactionId: T2\nsuccess: false\n"));
        assertTrue(run.output, run.output.contains("No reply queue processor specified; using default.."));
        assertTrue(run.output, run.output.contains("No more messages in the queue; stopping.."));
    }

    @Test
    public void unknownProcessorFallsBackToTheDefaultUntilTheTimeLimit() throws Exception {
        // The processor class cannot be loaded, so the default processor prints the replies; -t 1
        // is a one-second limit, reported as 1000ms, and the run still ends with exit code 0.
        TestSupport.Run run = getReplyQ("-p",
                properties(server.getPort(), "com.ibm.ed.lom.mq.reply.queue.processor", "com.example.Missing"), "-t",
                "1");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("Unable to find class 'com.example.Missing'; using default.."));
        assertTrue(run.output, run.output.contains("transactionId: T2"));
        assertTrue(run.output, run.output.contains("Time limit of 1000ms exceeded; exiting.."));
    }

    /** A reply-queue processor that prints the parameters it is given. */
    public static class ParmsPrinter implements IReplyQProcessor {
        /**
         * setParameters receives the options left after the tool's own under the processor parms
         * key; ParmsPrinter is public and static so that the tool in the child JVM, which shares
         * this class path, can create it by name.
         */
        @Override
        public void setParameters(Map<String, Object> props) {
            System.out.println("parms=" + Arrays.toString((String[]) props.get("com.ibm.ed.lom.reply.queue.processor.parms")));
        }

        @Override
        public void process(LOMReply lomReply) {
        }

        @Override
        public void stop() {
        }
    }

    @Test
    public void processorGetsTheArgumentsAfterTheToolsOwn() throws Exception {
        TestSupport.Run run = getReplyQ("-p", properties(server.getPort(), "com.ibm.ed.lom.mq.reply.queue.processor",
                ParmsPrinter.class.getName()), "-s", "-o", "replies.ldif");
        assertEquals(run.output, 0, run.exitCode);
        // The tool keeps -p and -s for itself and hands only -o replies.ldif on to the processor.
        assertTrue(run.output, run.output.contains("parms=[-o, replies.ldif]\n"));
    }

    @Test
    public void exitCodes() throws Exception {
        // No -p gives 2, a properties file without the reply queue gives 4, and a properties file
        // that does not exist gives 5.
        assertEquals(2, getReplyQ("-s").exitCode);
        assertEquals(4, getReplyQ("-p", properties(server.getPort(), "com.ibm.ed.lom.mq.reply.queue", null), "-s")
                .exitCode);
        assertEquals(5, getReplyQ("-p", "missing.properties", "-s").exitCode);
        int closedPort;
        // The socket is closed on leaving the block, so nothing listens on its port and the tool's
        // connection attempt ends in exit code 6.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestSupport.Run run = getReplyQ("-p", properties(closedPort), "-s");
        assertEquals(run.output, 6, run.exitCode);
    }
}
