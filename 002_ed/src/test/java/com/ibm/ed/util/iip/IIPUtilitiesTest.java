/*
 * Calls IIPUtilities.authenticate against an in-memory directory, looking a user up by mail under
 * ou=people and checking the given password. The URL names no port, so parms carries the plain and
 * SSL ports along with the search base and the space-separated attributes to return. Success
 * yields the entry's DN and those attributes; each refusal is an IIPCwaException whose message
 * names its cause.
 */
package com.ibm.ed.util.iip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ed.TestSupport;
import com.ibm.ed.util.DirectoryEntry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IIPUtilitiesTest {

    private static InMemoryDirectoryServer server;
    private static Properties parms = new Properties();

    @BeforeClass
    public static void startDirectory() throws Exception {
        server = TestSupport.startDirectory();
        parms.setProperty("com.ibm.ed.iip.cwa.ldap.search.base", "ou=people,o=example.com");
        parms.setProperty("com.ibm.ed.iip.cwa.ldap.search.return.attributes", "cn mail");
        parms.setProperty("com.ibm.ed.ldap.port", String.valueOf(server.getListenPort("plain")));
        parms.setProperty("com.ibm.ed.ldap.ssl.port", String.valueOf(server.getListenPort("ssl")));
    }

    @AfterClass
    public static void stopDirectory() {
        server.shutDown(true);
    }

    @Test
    public void returnsTheEntryOfTheAuthenticatedUser() throws Exception {
        DirectoryEntry entry = IIPUtilities.authenticate("ldap://localhost", "alice@example.com", "alicepw", parms);
        assertEquals("cn=Alice Example,ou=people,o=example.com", entry.getDn());
        assertEquals("alice@example.com", entry.getAttributes().get("mail").get());
        assertEquals("Alice Example", entry.getAttributes().get("cn").get());
    }

    /**
     * Passes only if authenticate throws IIPCwaException and its message contains the expected
     * text.
     */
    private static void assertRefused(String id, String password, String message) {
        try {
            IIPUtilities.authenticate("ldap://localhost", id, password, parms);
            fail("authenticated " + id);
        } catch (IIPCwaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void eachFailureHasItsOwnMessage() throws Exception {
        assertRefused("alice@example.com", "wrong", "Unable to authenticate: invalid credentials");
        assertRefused("nobody@example.com", "pw", "Unable to find matching entry: (mail=nobody@example.com)");
        // An empty password is refused with its own message; in LDAP, a simple bind with an empty
        // password would be an unauthenticated bind.
        assertRefused("alice@example.com", "", "Missing password");
        // Two entries sharing one mail make the lookup match more than one entry; both stay on the
        // shared server after this test.
        server.add("dn: cn=Twin One,ou=people,o=example.com", "objectClass: inetOrgPerson", "cn: Twin One",
                "sn: One", "mail: twin@example.com", "userPassword: twinpw");
        server.add("dn: cn=Twin Two,ou=people,o=example.com", "objectClass: inetOrgPerson", "cn: Twin Two",
                "sn: Two", "mail: twin@example.com", "userPassword: twinpw");
        assertRefused("twin@example.com", "twinpw", "Multiple entries found");
    }
}
