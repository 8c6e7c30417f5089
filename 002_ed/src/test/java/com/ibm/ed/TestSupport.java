package com.ibm.ed;

import com.ibm.swat.lom.LOM;
import com.ibm.swat.lom.LOMServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs the tools as processes of their own, and the LDAP server that the tools work against. */
public class TestSupport {

    private static final String PASSWORD = "changeit";
    private static File keyStore;

    /** The exit code and the output (stdout and stderr) of a tool run. */
    public static class Run {
        public final int exitCode;
        public final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    public static Run run(List<String> jvmOptions, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                output.write(buffer, 0, n);
            }
        }
        return new Run(process.waitFor(), output.toString());
    }

    /** A LOM server stand-in on a free port, taking requests on REQ and replying on REPLY. Close it. */
    public static LOMServer startLomServer() throws Exception {
        LOMServer server = new LOMServer(0, "REQ", "REPLY", "o=example.com");
        new Thread(server::run).start();
        return server;
    }

    /** The LOM client settings that LOM.init and LOMReplyManager.init take. */
    public static Map<String, String> lomClientParms() {
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("com.ibm.ed.lom.client.dn", "cn=client,o=example.com");
        parms.put("com.ibm.ed.lom.client.key.store.file", "pom.xml");
        parms.put("com.ibm.ed.lom.client.key.store.password", "secret");
        return parms;
    }

    /** Sends each LDIF to the server's request queue, as transactions T1, T2, ... */
    public static void send(LOMServer server, String... ldifs) throws Exception {
        LOM lom = new LOM();
        lom.setMQPort(server.getPort());
        lom.setMQQName("REQ");
        lom.init(lomClientParms());
        for (int i = 0; i < ldifs.length; i++) {
            lom.sendEnvelope(lom.use_LDIF(ldifs[i], "T" + (i + 1)));
        }
    }

    /** A key store for localhost made with keytool, trusted by this JVM and by the tools it runs. */
    public static synchronized File keyStore() throws Exception {
        if (keyStore == null) {
            keyStore = File.createTempFile("ldap", ".p12");
            keyStore.delete();
            keyStore.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass",
                    PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
        return keyStore;
    }

    /** The JVM options that make a tool trust the server and find its SSL port. */
    public static List<String> sslOptions(InMemoryDirectoryServer server) throws Exception {
        return Arrays.asList("-Djavax.net.ssl.trustStore=" + keyStore().getPath(),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
                "-Dcom.ibm.ed.ldap.port=" + server.getListenPort("plain"),
                "-Dcom.ibm.ed.ldap.ssl.port=" + server.getListenPort("ssl"));
    }

    /**
     * Starts an in-memory directory server with the standard schema, a plain and an SSL listener,
     * holding examples/directory.ldif. Shut it down after the tests.
     */
    public static InMemoryDirectoryServer startDirectory() throws Exception {
        // The trust store is set before SSLUtil's class, or anything else, reads the default SSL context.
        File serverKeyStore = keyStore();
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(serverKeyStore, PASSWORD.toCharArray(), "PKCS12",
                "server"), null);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example.com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("plain", 0),
                InMemoryListenerConfig.createLDAPSConfig("ssl", 0, serverSsl.createSSLServerSocketFactory()));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new File("../examples/directory.ldif"));
        server.startListening();
        return server;
    }
}
