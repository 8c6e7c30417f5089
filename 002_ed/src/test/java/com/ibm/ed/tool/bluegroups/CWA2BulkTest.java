/*
 * Runs CWA2Bulk as a separate JVM that trusts the test key store, against a directory server in
 * this JVM. It adds and deletes members of one group, taken from a file of three mail addresses.
 * Two addresses match people in the directory; the third matches none and must end up in the
 * failed file. The add test removes Alice and Bob again at its end, and the delete test adds them
 * before the tool removes them, so the group keeps its starting members between tests.
 */
package com.ibm.ed.tool.bluegroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ed.TestSupport;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CWA2Bulk as a process of its own, against the directory server in this JVM. */
public class CWA2BulkTest {

    private static final String GROUP = "cn=edteam,ou=memberlist,ou=groups,o=example.com";
    private static final String ALICE = "cn=Alice Example,ou=people,o=example.com";
    private static final String BOB = "cn=Bob Example,ou=people,o=example.com";

    private static InMemoryDirectoryServer server;
    private static File members;

    @BeforeClass
    public static void startDirectory() throws Exception {
        server = TestSupport.startDirectory();
        members = File.createTempFile("members", ".txt");
        members.deleteOnExit();
        Files.write(members.toPath(), Arrays.asList("alice@example.com", "bob@example.com", "nobody@example.com"));
    }

    @AfterClass
    public static void stopDirectory() {
        server.shutDown(true);
    }

    /** The properties file of examples/bluegroups, pointed at this server, with the given replacements. */
    private static String properties(String... replacements) throws Exception {
        // Every occurrence of the example's LDAPS URL is replaced by this server's plain LDAP URL.
        // Each from and to pair is then applied in order by plain string replacement, and the
        // result goes to a fresh temporary file.
        String url = "ldap://localhost:" + server.getListenPort("plain");
        String text = new String(Files.readAllBytes(new File("../examples/bluegroups/cwa2.properties").toPath()))
                .replace("ldaps://localhost:1636", url);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        File file = File.createTempFile("cwa2", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    private static TestSupport.Run run(String... args) throws Exception {
        return TestSupport.run(TestSupport.sslOptions(server), "com.ibm.ed.tool.bluegroups.CWA2Bulk", args);
    }

    private static List<String> groupMembers() throws Exception {
        return Arrays.asList(server.getEntry(GROUP).getAttributeValues("uniqueMember"));
    }

    @Test
    public void addsTheKnownMembersAndWritesOutTheOthers() throws Exception {
        File failed = File.createTempFile("failed", ".txt");
        failed.deleteOnExit();
        TestSupport.Run run = run("-r", "ADD", "-f", members.getPath(), "-p", properties(), "-o", failed.getPath(),
                "-x", "1", "-i", "100");
        assertEquals(run.output, 0, run.exitCode);
        // With -x 1 and -i 100, the tool's output must show its retry message.
        assertTrue(run.output, run.output.contains("Retrying the request.."));
        assertTrue(groupMembers().containsAll(Arrays.asList(ALICE, BOB)));
        // Only the address without a directory entry is written to the -o file.
        assertEquals(Arrays.asList("nobody@example.com"), Files.readAllLines(failed.toPath()));
        server.modify(GROUP, new Modification(ModificationType.DELETE, "uniqueMember", ALICE, BOB));
    }

    @Test
    public void deletesTheMembers() throws Exception {
        server.modify(GROUP, new Modification(ModificationType.ADD, "uniqueMember", ALICE, BOB));
        TestSupport.Run run = run("-r", "DELETE", "-f", members.getPath(), "-p", properties(), "-x", "1", "-i",
                "100");
        assertEquals(run.output, 0, run.exitCode);
        // After the delete, only the group's other member, the group admin, is left.
        assertEquals(Arrays.asList("cn=Group Admin,ou=people,o=example.com"), groupMembers());
    }

    @Test
    public void exitCodes() throws Exception {
        // Each case has its own exit code: a wrong admin password gives 4, a group name that does
        // not exist gives 5, no -f member file gives 2, and the group.name key rewritten to #
        // gives 3.
        TestSupport.Run run = run("-r", "ADD", "-f", members.getPath(), "-p", properties("adminpw", "wrong"));
        assertEquals(run.output, 4, run.exitCode);
        assertTrue(run.output, run.output.contains("Authentication failed: Unable to authenticate: invalid credentials"));
        run = run("-r", "ADD", "-f", members.getPath(), "-p", properties("=edteam", "=noteam"));
        assertEquals(run.output, 5, run.exitCode);
        assertEquals(2, run("-r", "ADD", "-p", properties()).exitCode);
        assertEquals(3, run("-r", "ADD", "-f", members.getPath(), "-p", properties("group.name", "#")).exitCode);
    }
}
