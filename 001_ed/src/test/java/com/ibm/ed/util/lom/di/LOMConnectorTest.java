/*
 * Drives LOMConnector and LOMReplyQueueConnector the way the host does: set parameters, call
 * initialize with a connector mode, call putEntry or getNextEntry, then terminate. Each test gets
 * its own LOMServer. Sent entries go to the REQ queue and the server answers each one on REPLY.
 * The reply connector is built only after the sender is terminated, and it reads those answers
 * back. The tests cover the reply attributes, non-ASCII LDIF, configuration checks, skipped
 * entries with test mode, and reconnect.
 */
package com.ibm.ed.util.lom.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.di.connector.Connector;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.MissingConfigurationException;
import com.ibm.di.exceptions.SkipEntryException;
import com.ibm.di.server.ConnectorMode;
import com.ibm.swat.lom.LOMServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The older connectors, driven as the host drives them, against the LOM server stand-in. */
public class LOMConnectorTest {

    /**
     * One entry in LDIF form; sending it twice makes the second add meet the entry the first one
     * created.
     */
    private static final String LDIF = "dn: cn=Alice,o=example.com\nobjectClass: person\ncn: Alice\nsn: A\n";

    private LOMServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which configure reads back through getPort; the
        // server runs on its own thread and is closed after each test.
        server = new LOMServer(0, "REQ", "REPLY", "o=example.com");
        new Thread(server::run).start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Sets the parameters both connector types share, pointed at this test's server, then applies
     * extra as name and value pairs in order, so an extra name overrides a shared one, as kdbPsw
     * does in configurationErrors; extra must have an even length.
     */
    private <C extends Connector> C configure(C connector, String queue, String... extra) throws Exception {
        connector.setParam("mqQName", queue);
        connector.setParam("mqHostName", "localhost");
        connector.setParam("mqPortNumber", String.valueOf(server.getPort()));
        connector.setParam("applicationDN", "cn=client,o=example.com");
        connector.setParam("kdbFile", new File("pom.xml").getAbsolutePath());
        connector.setParam("kdbPsw", "secret");
        connector.setParam("mqTimeout", "1");
        connector.setParam("sleepInterval", "1");
        for (int i = 0; i < extra.length; i += 2) {
            connector.setParam(extra[i], extra[i + 1]);
        }
        return connector;
    }

    private static Entry entry(String ldif) {
        Entry entry = new Entry();
        entry.setAttribute("lomldif", ldif);
        return entry;
    }

    private LOMReplyQueueConnector replies() throws Exception {
        LOMReplyQueueConnector replies = configure(new LOMReplyQueueConnector(), "REPLY");
        // Mode 0 is accepted by the reply connector, while configurationErrors shows the sender
        // rejecting it.
        replies.initialize(new ConnectorMode(0));
        return replies;
    }

    @Test
    public void sentEntriesComeBackAsReplies() throws Exception {
        LOMConnector sender = configure(new LOMConnector(), "REQ", "transactionId", "T1");
        sender.initialize(new ConnectorMode(4));
        sender.putEntry(entry(LDIF));
        sender.putEntry(entry(LDIF));
        sender.terminate();

        LOMReplyQueueConnector replies = replies();
        Entry first = replies.getNextEntry();
        assertEquals("cn=client,o=example.com", first.getAttribute("exploiterdn").getValue(0));
        assertEquals("0", first.getAttribute("entitlementrc").getValue(0));
        assertEquals("0", first.getAttribute("ldaprc").getValue(0));
        assertEquals("T1", first.getAttribute("transactionid").getValue(0));
        assertEquals(LDIF, first.getAttribute("ldif").getValue(0));
        assertEquals("true", first.getAttribute("success").getValue(0));
        Entry second = replies.getNextEntry();
        // 68 is the LDAP result code for an entry that already exists: the second add of the same
        // DN is refused, and success turns false.
        assertEquals("68", second.getAttribute("ldaprc").getValue(0));
        assertEquals("false", second.getAttribute("success").getValue(0));
        // Null once both replies have been read.
        assertNull(replies.getNextEntry());
        replies.terminate();
    }

    @Test
    public void nonAsciiLdifReachesTheServerUnchanged() throws Exception {
        // An accented and an umlauted character must survive the trip through the queue and come
        // back unchanged in the reply's ldif.
        String ldif = "dn: cn=Jos\u00e9,o=example.com\nobjectClass: person\ncn: Jos\u00e9\nsn: M\u00fcller\n";
        LOMConnector sender = configure(new LOMConnector(), "REQ");
        sender.initialize(new ConnectorMode(4));
        sender.putEntry(entry(ldif));
        sender.terminate();
        assertEquals(ldif, replies().getNextEntry().getAttribute("ldif").getValue(0));
    }

    @Test
    public void configurationErrors() throws Exception {
        try {
            configure(new LOMConnector(), "REQ").initialize(new ConnectorMode(0));
            fail("Iterator mode accepted");
        } catch (MissingConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid connector mode"));
        }
        try {
            // A kdbPsw of a single space counts as missing, and the message names the parameter.
            configure(new LOMReplyQueueConnector(), "REPLY", "kdbPsw", " ").initialize(new ConnectorMode(0));
            fail("blank kdbPsw accepted");
        } catch (MissingConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("kdbPsw"));
        }
    }

    @Test
    public void entryWithoutLdifIsSkippedAndTestModeSendsNothing() throws Exception {
        // With testMode TRUE a valid entry is accepted but never reaches the server, so the reply
        // queue stays empty.
        LOMConnector sender = configure(new LOMConnector(), "REQ", "testMode", "TRUE");
        sender.initialize(new ConnectorMode(4));
        try {
            sender.putEntry(new Entry());
            fail("entry without lomldif accepted");
        } catch (SkipEntryException expected) {
        }
        sender.putEntry(entry(LDIF));
        sender.terminate();
        assertNull(replies().getNextEntry());
    }

    @Test
    public void reconnectKeepsSending() throws Exception {
        LOMConnector sender = configure(new LOMConnector(), "REQ");
        sender.initialize(new ConnectorMode(4));
        sender.reconnect();
        sender.putEntry(entry(LDIF));
        sender.terminate();
        // Without a transactionId parameter, the reply carries LOM as its transaction id.
        assertEquals("LOM", replies().getNextEntry().getAttribute("transactionid").getValue(0));
    }
}
