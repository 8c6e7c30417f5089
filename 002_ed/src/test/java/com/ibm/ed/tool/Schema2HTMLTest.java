/*
 * Runs Schema2HTML in this JVM against an in-memory directory shared by the whole class, writing
 * XML and HTML files into a temporary folder, and checks the oc, user-oc and attr modes. Arguments
 * go in the order mode, LDAP URL, base DN, stylesheet, output folder, then file or class names.
 * After each run it scans the process's open descriptors for any that still point into the folder.
 * Exit codes are checked by running the tool as a separate process, where they can be read.
 */
package com.ibm.ed.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ed.TestSupport;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Schema2HTMLTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final String XSL = "src/main/resources/schema2html.xsl";

    private static InMemoryDirectoryServer server;
    private static String url;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void startDirectory() throws Exception {
        server = TestSupport.startDirectory();
        url = "ldap://localhost:" + server.getListenPort("plain");
    }

    @AfterClass
    public static void stopDirectory() {
        server.shutDown(true);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()));
    }

    /** Runs the tool in this JVM and returns what it wrote to stderr; it must leave no output file open. */
    private String schema2html(String... args) throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            Schema2HTML.main(args);
        } finally {
            System.setErr(stderr);
        }
        // /proc/self/fd lists this process's descriptors as symbolic links to what they hold open,
        // so this check needs Linux; a link into the temporary folder means the tool left an
        // output file open.
        try (Stream<Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
            fds.forEach(fd -> {
                try {
                    assertFalse(fd.toString(), Files.readSymbolicLink(fd).startsWith(dir.getRoot().toPath()));
                } catch (IOException gone) {
                    // the descriptor of the listing itself, or one closed meanwhile
                }
            });
        }
        return err.toString();
    }

    @Test
    public void ocListsEveryObjectclass() throws Exception {
        schema2html("oc", url, "o=example.com", XSL, dir.getRoot().getPath(), "allclasses");
        String xml = read("allclasses.xml");
        for (String name : new String[] { "inetOrgPerson", "person", "organization" }) {
            assertTrue(name, xml.contains("<objectclass name=\"" + name + "\""));
        }
        assertTrue(read("allclasses.html").contains("<td>inetOrgPerson</td>"));
    }

    @Test
    public void quotesInDescriptionsAreEscaped() throws Exception {
        // Adds an objectclass whose description contains double quotes; the change stays on the
        // shared server for the rest of the class.
        server.modify("cn=schema", new Modification(ModificationType.ADD, "objectClasses",
                "( 1.3.6.1.4.1.32473.1.2.1 NAME 'edPerson' DESC 'A \"badged\" person' SUP top AUXILIARY )"));
        schema2html("oc", url, "o=example.com", XSL, dir.getRoot().getPath(), "allclasses");
        // The XML attribute carries the quotes as &quot;, and the stylesheet turns them back into
        // plain quotes in the HTML.
        assertTrue(read("allclasses.xml").contains("description=\"A &quot;badged&quot; person\""));
        assertTrue(read("allclasses.html").contains("<td>A \"badged\" person</td>"));
    }

    @Test
    public void userOcListsTheNamedClassesOnly() throws Exception {
        // The HTML file's own name is not an objectclass to list, even when it names one.
        schema2html("user-oc", url, "o=example.com", XSL, dir.getRoot().getPath(), "person", "organization{*}");
        // The {*} suffix on a class name becomes that class's bullet attribute, here an asterisk.
        assertEquals("<schema user=\"user\" title=\"ED-specific ObjectClasses\">\n"
                + "    <objectclass bullet=\"*\" name=\"organization\" />\n</schema>\n", read("person.xml"));
        assertTrue(read("person.html").contains("<td>organization</td>"));
    }

    @Test
    public void attrWritesTheDefinitionsOfEachClass() throws Exception {
        // nosuchclass has no definitions, so the tool reports it on stderr and writes no HTML for
        // it, while still writing the pair for person.
        String err = schema2html("attr", url, "o=example.com", XSL, dir.getRoot().getPath(), "person", "nosuchclass");
        String xml = read("person.xml");
        for (String name : new String[] { "cn", "sn", "userPassword", "objectClass" }) {
            assertTrue(name, xml.contains("<attribute name=\"" + name + "\">"));
        }
        assertTrue(xml.contains("<numericoid>2.5.4.3</numericoid>"));
        assertTrue(read("person.html").contains("<h2>userPassword</h2>"));
        assertTrue(err, err.contains("No attribute definitions retrieved for 'nosuchclass'"));
        assertFalse(new File(dir.getRoot(), "nosuchclass.html").exists());
    }

    @Test
    public void attrWithoutClassesWritesOnePairPerObjectclass() throws Exception {
        // With no class names given, the files are named after objectclasses read from the schema,
        // such as inetOrgPerson and organization.
        schema2html("attr", url, "o=example.com", XSL, dir.getRoot().getPath());
        assertTrue(new File(dir.getRoot(), "inetOrgPerson.html").exists());
        assertTrue(new File(dir.getRoot(), "organization.xml").exists());
    }

    @Test
    public void exitCodes() throws Exception {
        String main = "com.ibm.ed.tool.Schema2HTML";
        // Too few arguments exit with 1, and so does the unknown mode ocs; a stylesheet that does
        // not exist gives 2.
        assertEquals(1, TestSupport.run(Collections.<String>emptyList(), main, "oc", url, "o=example.com").exitCode);
        assertEquals(1, TestSupport.run(Collections.<String>emptyList(), main, "ocs", url, "o=example.com", XSL,
                dir.getRoot().getPath(), "x").exitCode);
        TestSupport.Run run = TestSupport.run(Collections.<String>emptyList(), main, "oc", url, "o=example.com",
                "missing.xsl", dir.getRoot().getPath(), "x");
        assertEquals(run.output, 2, run.exitCode);
    }
}
