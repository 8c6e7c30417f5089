/*
 * Tests two connectors, driven the way the host drives them, against a server started before each
 * test and closed after it, so every test begins with empty queues. LOMConnector is run in AddOnly
 * mode (ConnectorMode 4) and fed entries, then terminated; only after that is a
 * LOMReplyQueueConnector opened in Iterator mode (ConnectorMode 0) on the same server port to read
 * back what the server made of them. Both connectors get their settings through configure, which
 * first applies the client settings they share and then the caller's name/value pairs.
 */
package com.ibm.ed.util.lom.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.di.connector.Connector;
import com.ibm.ed.TestSupport;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.MissingConfigurationException;
import com.ibm.di.exceptions.SkipEntryException;
import com.ibm.di.server.ConnectorMode;
import com.ibm.swat.lom.LOMServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The newer connectors, driven as the host drives them, against the LOM server stand-in. */
public class LOMConnectorTest {

    /**
     * A plain add record; sending it twice adds the same DN twice, so the second reply is expected
     * to fail.
     */
    private static final String LDIF = "dn: cn=Alice,o=example.com\nobjectClass: person\ncn: Alice\nsn: A\n";

    private LOMServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test keeps replies from one test out of the next.
        server = TestSupport.startLomServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * params must come in name/value pairs: an odd count reads past the end of the array and
     * throws ArrayIndexOutOfBoundsException.
     */
    private static <C extends Connector> C configure(C connector, String... params) {
        connector.setParam("lomClientApplicationDN", "cn=client,o=example.com");
        connector.setParam("lomClientKeystore", "pom.xml");
        connector.setParam("lomClientKeystorePsw", "secret");
        for (int i = 0; i < params.length; i += 2) {
            connector.setParam(params[i], params[i + 1]);
        }
        return connector;
    }

    private LOMConnector sender(String... params) {
        // The caller's pairs are applied after the sender's defaults, which is how
        // configurationErrors blanks lomClientCertLabel.
        return configure(configure(new LOMConnector(), "mqQueue", "REQ", "mqServer", "localhost", "mqPort",
                String.valueOf(server.getPort()), "lomClientCertLabel", "client"), params);
    }

    private LOMReplyQueueConnector replies() throws Exception {
        LOMReplyQueueConnector replies = configure(new LOMReplyQueueConnector(), "mqQName", "REPLY", "mqHostName",
                "localhost", "mqPortNumber", String.valueOf(server.getPort()), "mqTimeout", "1", "sleepInterval", "1");
        // Initialized here in Iterator mode, so callers can go straight to getNextEntry.
        replies.initialize(new ConnectorMode(0));
        return replies;
    }

    private static Entry entry(String ldif) {
        Entry entry = new Entry();
        // lomldif is the attribute the sender takes the LDIF from; entryWithoutLdif shows that an
        // entry lacking it is skipped.
        entry.setAttribute("lomldif", ldif);
        return entry;
    }

    @Test
    public void sentEntriesComeBackAsReplies() throws Exception {
        LOMConnector sender = sender("lomClientTransactionId", "T2");
        sender.initialize(new ConnectorMode(4));
        sender.putEntry(entry(LDIF));
        sender.putEntry(entry(LDIF));
        // Terminated before the reply queue is read, so both puts have been made by then.
        sender.terminate();

        LOMReplyQueueConnector replies = replies();
        Entry first = replies.getNextEntry();
        assertEquals("cn=client,o=example.com", first.getAttribute("exploiterdn").getValue(0));
        assertEquals("0", first.getAttribute("entitlementrc").getValue(0));
        assertEquals("0", first.getAttribute("ldaprc").getValue(0));
        assertEquals("T2", first.getAttribute("transactionid").getValue(0));
        assertEquals(LDIF, first.getAttribute("ldif").getValue(0));
        assertEquals("true", first.getAttribute("success").getValue(0));
        Entry second = replies.getNextEntry();
        // 68 is LDAP's entryAlreadyExists, the result for adding Alice a second time; success is
        // then false even though entitlement passed.
        assertEquals("68", second.getAttribute("ldaprc").getValue(0));
        assertEquals("false", second.getAttribute("success").getValue(0));
        // Exactly two replies: the queue is empty after them and the connector returns null.
        assertNull(replies.getNextEntry());
        replies.terminate();
    }

    @Test
    public void nonAsciiLdifReachesTheServerUnchanged() throws Exception {
        // é and ü must survive the round trip through the envelope's charset and the reply's
        // encoding.
        String ldif = "dn: cn=Jos\u00e9,o=example.com\nobjectClass: person\ncn: Jos\u00e9\nsn: M\u00fcller\n";
        LOMConnector sender = sender();
        sender.initialize(new ConnectorMode(4));
        sender.putEntry(entry(ldif));
        sender.terminate();
        assertEquals(ldif, replies().getNextEntry().getAttribute("ldif").getValue(0));
    }

    @Test
    public void sslWithoutACipherSuiteUsesNoRc4() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures verbose output. The finally block restores the real stdout even when initialize
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            // Once with no cipher suite and once with "none": both must print a cipher suite line
            // and neither may name RC4.
            sender("mqSSLEnabled", "true", "verboseOutput", "true").initialize(new ConnectorMode(4));
            sender("mqSSLEnabled", "true", "mqSSLCipherSuite", "none", "verboseOutput", "true")
                    .initialize(new ConnectorMode(4));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("MQ SSL CipherSuite ...."));
        assertFalse(out.toString(), out.toString().contains("RC4"));
    }

    @Test
    public void configurationErrors() throws Exception {
        try {
            // A reply connector opened in AddOnly mode must be refused.
            configure(new LOMReplyQueueConnector(), "mqQName", "REPLY", "mqHostName", "localhost")
                    .initialize(new ConnectorMode(4));
            fail("AddOnly mode accepted");
        } catch (MissingConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid connector mode"));
        }
        try {
            // A blank certificate label counts as missing, and the message must name the setting.
            sender("lomClientCertLabel", "").initialize(new ConnectorMode(4));
            fail("blank lomClientCertLabel accepted");
        } catch (MissingConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("lomClientCertLabel"));
        }
    }

    @Test
    public void entryWithoutLdifIsSkippedAndTestModeSendsNothing() throws Exception {
        LOMConnector sender = sender("testMode", "true");
        sender.initialize(new ConnectorMode(4));
        try {
            // An entry without lomldif raises SkipEntryException rather than being sent.
            sender.putEntry(new Entry());
            fail("entry without lomldif accepted");
        } catch (SkipEntryException expected) {
        }
        sender.putEntry(entry(LDIF));
        sender.terminate();
        // In test mode the valid entry is accepted, but nothing reaches the server, so the reply
        // queue stays empty.
        assertNull(replies().getNextEntry());
    }

    @Test
    public void reconnectKeepsSending() throws Exception {
        LOMConnector sender = sender();
        sender.initialize(new ConnectorMode(4));
        // Reconnecting between initialize and putEntry must leave the sender able to send.
        sender.reconnect();
        sender.putEntry(entry(LDIF));
        sender.terminate();
        // No lomClientTransactionId was set, so the reply is expected to carry the default ID
        // "LOM".
        assertEquals("LOM", replies().getNextEntry().getAttribute("transactionid").getValue(0));
    }
}
