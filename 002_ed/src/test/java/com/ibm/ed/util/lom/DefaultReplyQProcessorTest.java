/*
 * Feeds DefaultReplyQProcessor a real reply, made by sending one LDIF as T1 to a LOMServer and
 * reading the reply back from REPLY with LOMReplyManager, decrypted. The processor takes its
 * options as a String array under one parameter key, as they would come from a command line. The
 * tests check the LDIF it writes to a file with -L and -q, its switch to stdout when the file
 * cannot be opened, and its refusal of a null reply.
 */
package com.ibm.ed.util.lom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ed.TestSupport;
import com.ibm.swat.lom.LOMException;
import com.ibm.swat.lom.LOMReply;
import com.ibm.swat.lom.LOMReplyManager;
import com.ibm.swat.lom.LOMServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

public class DefaultReplyQProcessorTest {

    private static final String LDIF = "dn: cn=Bob,o=example.com\nobjectClass: person\ncn: Bob\nsn: B\n";

    /** A decrypted reply from the LOM server stand-in. */
    private static LOMReply reply() throws Exception {
        // The server lives only for this call; the reply is read and decrypted before the finally
        // block closes the server.
        LOMServer server = TestSupport.startLomServer();
        try {
            TestSupport.send(server, LDIF);
            LOMReplyManager manager = new LOMReplyManager();
            manager.setMQPort(server.getPort());
            manager.setMQQName("REPLY");
            manager.init(TestSupport.lomClientParms());
            LOMReply reply = manager.getNextReply();
            manager.decryptReply(reply);
            return reply;
        } finally {
            server.close();
        }
    }

    @Test
    public void writesQuietlyToTheFileWithTheInputLdif() throws Exception {
        File file = File.createTempFile("replies", ".ldif");
        file.deleteOnExit();
        DefaultReplyQProcessor processor = new DefaultReplyQProcessor();
        // -q keeps stdout empty, and -L adds the sent LDIF after the record as lines starting with
        // # and six spaces.
        processor.setParameters(Collections.<String, Object>singletonMap("com.ibm.ed.lom.reply.queue.processor.parms",
                new String[] { "-p", "lom.properties", "-o", file.getPath(), "-L", "-q" }));
        LOMReply reply = reply();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            processor.process(reply);
        } finally {
            System.setOut(stdout);
        }
        // stop runs before the file is read, and the expected text must be all the file holds,
        // header lines included.
        processor.stop();
        assertEquals("", out.toString());
        // The file opens with version and charset header lines and a blank line, then the record,
        // whose ldif value is base64.
        assertEquals("version: 1\ncharset: ISO-8859-1\n\ndn: cn=client,o=example.com\nentitlementRc: 0\n"
                + "entitlementMessage: Entitled\nldapRc: 0\nldapMessage: success\ntransactionId: T1\nsuccess: true\n"
                + "ldif:: " + Base64.getEncoder().encodeToString(LDIF.getBytes()) + "\n"
                + "#      dn: cn=Bob,o=example.com\n#      objectClass: person\n#      cn: Bob\n#      sn: B\n",
                new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void writesToStdoutWhenTheFileCannotBeOpened() throws Exception {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            DefaultReplyQProcessor processor = new DefaultReplyQProcessor();
            // The folder does not exist, so the file cannot be opened; stderr must name the path,
            // and the record goes to stdout even with -q.
            processor.setParameters(Collections.<String, Object>singletonMap(
                    "com.ibm.ed.lom.reply.queue.processor.parms", new String[] { "-o", "no/such/dir/out.ldif", "-q" }));
            processor.process(reply());
            processor.stop();
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertTrue(err.toString(), err.toString().contains("no/such/dir/out.ldif"));
        assertTrue(out.toString(), out.toString().contains("transactionId: T1\nsuccess: true\n"));
    }

    @Test
    public void refusesANullReply() {
        try {
            // A null reply raises LOMException rather than being skipped.
            new DefaultReplyQProcessor().process(null);
            fail("null reply processed");
        } catch (LOMException expected) {
        }
    }
}
