/*
 * Passes LDIF text from directory-integration entries to a LOM server over a message queue, in
 * add-only mode. initialize reads and checks the configuration, fills in defaults, and logs the
 * settings when debug or verbose output is on. Unless test mode is on, it then builds and
 * initialises the LOM client. putEntry takes the first value of each entry's "lomldif" attribute,
 * wraps it in an envelope and sends it, using the fields initialize set, so initialize must run
 * first. terminate clears the client's sensitive data, reconnect runs terminate and then
 * initialize, and the checkpoint methods return fixed answers.
 */
package com.ibm.ed.util.lom.di;

import com.ibm.di.connector.Connector;
import com.ibm.di.entry.Attribute;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.MissingConfigurationException;
import com.ibm.di.exceptions.SkipEntryException;
import com.ibm.di.server.ALState;
import com.ibm.di.server.ConnectorMode;
import com.ibm.swat.lom.LOM;
import com.ibm.swat.lom.LOMConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the <i>IBM Tivoli Directory Integrator</i> LoM connector.
 */
public class LOMConnector extends Connector {

    // Name of the connector.
    private static final String connectorName = "TDI LoM Connector";

    // IBM LOM specific connector parameters.
    private String mqQManager = LOMConstant.DEFAULT_MQ_QUEUE_MANAGER;
    /**
     * Default queue name, used when the configured "mqQueue" value is blank; a missing value makes
     * initialize throw instead.
     */
    private String mqQueue = "LOMQ";
    private String mqChannel = LOMConstant.DEFAULT_MQ_CHANNEL;
    /**
     * Default host, used when the configured "mqServer" value is blank; a missing value makes
     * initialize throw.
     */
    private String mqServer = "localhost";
    private int mqPort = 1414;

    /**
     * Read from configuration and logged, but never passed to the LOM client.
     */
    private boolean isMQGWASecurityExitEnabled = false;

    private boolean isMQSSLEnabled = false;
    /**
     * Passed to the LOM client with the SSL flag even when SSL is off; initialize replaces it only
     * when SSL is enabled and a suite is configured.
     */
    private String mqSSLCipherSuite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    private String lomServerCertLDAPHostName = "directory.example";
    private boolean isLOMServerCertLDAPSSLEnabled = false;
    private String lomServerCertLDAPSearchBase = "ou=people,o=example.com";
    private String lomServerCertLDAPSearchFilter = "cn=lom_server";

    /**
     * The client certificate label and the application DN, keystore and keystore password below
     * have no defaults: initialize throws if any is missing or blank.
     */
    private String lomClientCertLabel;

    private String lomClientApplicationDN;
    private String lomClientKeystore;
    private String lomClientKeystorePsw;
    private String lomClientKeystoreType = "CMS";
    private String lomClientKeystoreProvider = "IBMJCE";
    private String lomClientLDIFVersion = "1";
    /**
     * Charset used both for the LDIF round-trip in putEntry and as the LDIF charset given to the
     * LOM client.
     */
    private String lomClientLDIFCharSet = "ISO-8859-1";
    /**
     * Transaction id passed with every envelope that use_LDIF builds.
     */
    private String lomClientTransactionId = DEFAULT_LOM_CLIENT_TRANSACTION_ID;

    // Debug and verbose connector attributes.
    private boolean debug = false;
    /**
     * Set only after lom.init succeeds, so terminate asks for sensitive data to be cleared only
     * from a client that was initialised.
     */
    private boolean lomClientInit = false;
    private boolean verbose = DEFAULT_VERBOSE;
    /**
     * When true, no LOM client is created and putEntry logs instead of sending.
     */
    private boolean isTestMode = DEFAULT_TEST_MODE;
    /**
     * These static constants are set before any instance exists, so the field initialisers above
     * can use them even though they are declared later.
     */
    private static final String DEFAULT_LOM_CLIENT_TRANSACTION_ID = "LOM";
    private static final boolean DEFAULT_VERBOSE = false;
    private static final boolean DEFAULT_TEST_MODE = false;

    /**
     * Must hold 4 by the end of the mode check in initialize, or initialize throws; it changes
     * only when initialize receives a ConnectorMode.
     */
    private int connectorMode = 4; // default mode (AddOnly)

    // The instance of the IBM LOM object.
    private LOM lom;

    /**
     * Holds the most recent envelope built by putEntry; each call overwrites it.
     */
    private byte[] envelope;

    /**
     * Constructor for the LoM connector.
     */
    public LOMConnector() {
        super();
        setName(connectorName);
        String[] modes = {"AddOnly"};
        // Only one mode is offered, which matches the single mode value that initialize accepts.
        setModes(modes);
    }

    /**
     * Initialises the connector. The connector's configuration information is loaded during initialization.
     * 
     * @param userObj
     *            the user connector used to initialize extended connectors.
     * @throws Exception
     *             thrown if there was a problem during the connector's initialization.
     */
    @Override
    public void initialize(Object userObj) throws Exception {

        // Read mode of the user connector.
        if (userObj != null && userObj instanceof ConnectorMode) {
            // The framework's mode replaces the field's default only when the argument is a
            // ConnectorMode; otherwise the current value is checked as it is.
            connectorMode = ((ConnectorMode) userObj).getMode();
        }
        // Double check that we are indeed running in AddOnly mode; throw
        // exception otherwise.
        if (connectorMode != 4) {
            // Thrown before super.initialize, so a connector in the wrong mode reads no parameters
            // and builds no client.
            String msg = "Invalid connector mode";
            throw new MissingConfigurationException("LOMConnector", msg);
        }
        // Initialise connector.
        super.initialize(userObj);

        //
        // Determine the connector's configuration parameters.
        //
        // Start with the mandatory parameters (MQSeries/LOM).
        //
        if ((mqQueue = getParam("mqQueue")) == null) {
            // A missing queue name is an error, but a blank one falls back to "LOMQ" further down.
            throw new MissingConfigurationException("LOMConnector", "mqQueue");
        }
        if ((mqServer = getParam("mqServer")) == null) {
            throw new MissingConfigurationException("LOMConnector", "mqServer");
        }
        if ((lomClientApplicationDN = getParam("lomClientApplicationDN")) == null) {
            throw new MissingConfigurationException("LOMConnector", "lomClientApplicationDN");
        }
        // A value made only of whitespace counts as missing, so a DN of "  " fails the same way as
        // no DN.
        if (lomClientApplicationDN.trim().equals("")) {
            throw new MissingConfigurationException("LOMConnector", "lomClientApplicationDN");
        }
        if ((lomClientKeystore = getParam("lomClientKeystore")) == null) {
            throw new MissingConfigurationException("LOMConnector", "lomClientKeystore");
        }
        if (lomClientKeystore.trim().equals("")) {
            throw new MissingConfigurationException("LOMConnector", "lomClientKeystore");
        }
        if ((lomClientKeystorePsw = getParam("lomClientKeystorePsw")) == null) {
            throw new MissingConfigurationException("LOMConnector", "lomClientKeystorePsw");
        }
        if (lomClientKeystorePsw.trim().equals("")) {
            throw new MissingConfigurationException("LOMConnector", "lomClientKeystorePsw");
        }
        if ((lomClientCertLabel = getParam("lomClientCertLabel")) == null) {
            throw new MissingConfigurationException("LOMConnector", "lomClientCertLabel");
        }
        if (lomClientCertLabel.trim().equals("")) {
            throw new MissingConfigurationException("LOMConnector", "lomClientCertLabel");
        }

        // Attributes having default values hereunder.
        // mqQueue cannot be empty:
        if (mqQueue.trim().equals("")) {
            // This blank check is safe here because the null case already threw above.
            mqQueue = "LOMQ";
        }
        // mqServer cannot be empty:
        if (mqServer.trim().equals("")) {
            mqServer = "localhost";
        }
        // Optional settings are read only when configured, and a blank value falls back to the
        // field's default.
        if (hasConfigValue("mqQManager")) {
            mqQManager = getParam("mqQManager");
            if (mqQManager.trim().equals("")) {
                mqQManager = LOMConstant.DEFAULT_MQ_QUEUE_MANAGER;
            }
        }
        if (hasConfigValue("mqChannel")) {
            mqChannel = getParam("mqChannel");
            if (mqChannel.trim().equals("")) {
                mqChannel = LOMConstant.DEFAULT_MQ_CHANNEL;
            }
        }
        if (hasConfigValue("mqPort")) {
            String strMqPortNumber = getParam("mqPort");
            try {
                // A value such as "1415" is used as is; "abc" or an empty string throws
                // NumberFormatException and gives 1414.
                mqPort = Integer.parseInt(strMqPortNumber, 10);
            }
            catch (NumberFormatException nfe) {
                mqPort = 1414;
            }
        }
        // Not supported by the LOM API.
        if (hasConfigValue("mqGWASecurityExitEnabled")) {
            // Only a case-insensitive "true" turns a flag on; any other text, such as "yes" or
            // "1", turns it off.
            isMQGWASecurityExitEnabled = getParam("mqGWASecurityExitEnabled").equalsIgnoreCase("TRUE");
        }
        if (hasConfigValue("mqSSLEnabled")) {
            isMQSSLEnabled = getParam("mqSSLEnabled").equalsIgnoreCase("TRUE");
        }
        // The cipher suite is read only when SSL is on; with SSL off, the configured suite is
        // ignored.
        if (isMQSSLEnabled && hasConfigValue("mqSSLCipherSuite")) {
            int eqsPos;

            mqSSLCipherSuite = getParam("mqSSLCipherSuite");
            // A blank configured value is kept as read, with no fallback.
            if (!mqSSLCipherSuite.trim().equals("")) {
                if (mqSSLCipherSuite.equalsIgnoreCase("none")) {
                    mqSSLCipherSuite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
                }
                else {
                    // Keep only the part before an '=' sign, if any.
                    if ((eqsPos = mqSSLCipherSuite.indexOf("=")) != -1) {
                        // For example, "SUITE_X = label" becomes "SUITE_X".
                        mqSSLCipherSuite = mqSSLCipherSuite.substring(0, eqsPos).trim();
                    }
                }
            }
        }
        if (hasConfigValue("lomServerCertLDAPHostName")) {
            lomServerCertLDAPHostName = getParam("lomServerCertLDAPHostName");
            if (lomServerCertLDAPHostName.trim().equals("")) {
                lomServerCertLDAPHostName = "directory.example";
            }
        }
        if (hasConfigValue("lomServerCertLDAPSSLEnabled")) {
            isLOMServerCertLDAPSSLEnabled = getParam("lomServerCertLDAPSSLEnabled").equalsIgnoreCase("TRUE");
        }
        if (hasConfigValue("lomServerCertLDAPSearchBase")) {
            lomServerCertLDAPSearchBase = getParam("lomServerCertLDAPSearchBase");
            if (lomServerCertLDAPSearchBase.trim().equals("")) {
                lomServerCertLDAPSearchBase = "ou=people,o=example.com";
            }
        }
        if (hasConfigValue("lomServerCertLDAPSearchFilter")) {
            lomServerCertLDAPSearchFilter = getParam("lomServerCertLDAPSearchFilter");
            if (lomServerCertLDAPSearchFilter.trim().equals("")) {
                lomServerCertLDAPSearchFilter = "cn=lom_server";
            }
        }
        // Unlike most optional settings, the keystore type and provider have no blank fallback, so
        // an empty value is used as given.
        if (hasConfigValue("lomClientKeystoreType")) {
            lomClientKeystoreType = getParam("lomClientKeystoreType");
        }
        if (hasConfigValue("lomClientKeystoreProvider")) {
            lomClientKeystoreProvider = getParam("lomClientKeystoreProvider");
        }
        if (hasConfigValue("lomClientTransactionId")) {
            lomClientTransactionId = getParam("lomClientTransactionId");
            if (lomClientTransactionId.trim().equals("")) {
                lomClientTransactionId = DEFAULT_LOM_CLIENT_TRANSACTION_ID;
            }
        }
        if (hasConfigValue("lomClientLDIFVersion")) {
            lomClientLDIFVersion = getParam("lomClientLDIFVersion");
            if (lomClientLDIFVersion.trim().equals("")) {
                lomClientLDIFVersion = "1";
            }
        }
        if (hasConfigValue("lomClientLDIFCharSet")) {
            lomClientLDIFCharSet = getParam("lomClientLDIFCharSet");
            if (lomClientLDIFCharSet.trim().equals("")) {
                lomClientLDIFCharSet = "ISO-8859-1";
            }
        }
        if (hasConfigValue("testMode")) {
            isTestMode = getParam("testMode").equalsIgnoreCase("TRUE");
        }
        if (hasConfigValue("verboseOutput")) {
            verbose = getParam("verboseOutput").equalsIgnoreCase("TRUE");
        }

        //
        // Echo connector's configuration (debug or verbose mode)...
        //
        debug = debugMode();
        // Logs every setting except the keystore password; the cipher suite appears only when SSL
        // is on.
        if (debug || verbose) {
            // Not supported by the IBM LOM implementation: isMQGWASecurityExitEnabled.
            logmsg("MQ Server ................................. " + mqServer);
            logmsg("MQ Port Number ............................ " + mqPort);
            logmsg("MQ Queue Manager .......................... " + mqQManager);
            logmsg("MQ Queue Name ............................. " + mqQueue);
            logmsg("MQ Channel ................................ " + mqChannel);
            logmsg("MQ SSL Enabled ............................ " + isMQSSLEnabled);
            if (isMQSSLEnabled) {
                logmsg("MQ SSL CipherSuite ........................ " + mqSSLCipherSuite);
            }
            logmsg("MQ GWA Security Exit Enabled .............. " + isMQGWASecurityExitEnabled + " [not supported]");
            logmsg("LOM Server Certificate LDAP Server ........ " + lomServerCertLDAPHostName);
            logmsg("LOM Server Certificate LDAP SSL Enabled ... " + isLOMServerCertLDAPSSLEnabled);
            logmsg("LOM Server Certificate Search Base ........ " + lomServerCertLDAPSearchBase);
            logmsg("LOM Server Certificate Search Filter ...... " + lomServerCertLDAPSearchFilter);
            logmsg("LOM Client Application DN ................. " + lomClientApplicationDN);
            logmsg("LOM Client Certificate Keystore ........... " + lomClientKeystore);
            logmsg("LOM Client Certificate Keystore Type ...... " + lomClientKeystoreType);
            logmsg("LOM Client Certificate Keystore Provider .. " + lomClientKeystoreProvider);
            logmsg("LOM Client Certificate Label/Alias ........ " + lomClientCertLabel);
            logmsg("LOM Client MQ Transaction ID .............. " + lomClientTransactionId);
            logmsg("LOM Client LDIF Version ................... " + lomClientLDIFVersion);
            logmsg("LOM Client LDIF Character Set ............. " + lomClientLDIFCharSet);
            logmsg("Test mode ................................. " + isTestMode);
        }

        //
        // Now prepare the IBM LOM object(s).
        //
        if (!isTestMode) {
            // In test mode lom stays null, which is why terminate checks for null and putEntry
            // never reaches lom while isTestMode holds.
            lom = new LOM();
            lom.setMQQManager(mqQManager);
            lom.setMQQName(mqQueue);
            lom.setMQChannel(mqChannel);
            lom.setMQHostName(mqServer);
            lom.setMQPort(mqPort);
            // The SSL flag and the cipher suite are set together; the suite keeps its default
            // unless initialize replaced it.
            lom.setUseSSLSecurity(isMQSSLEnabled, mqSSLCipherSuite);
            // Settings beyond the queue connection go to the client as a key-to-value map under
            // fixed property names.
            Map<String, String> lomParms = new HashMap<String, String>();

            // LoM parameters:
            lomParms.put("com.ibm.ed.lom.server.certificate.ldap.host", lomServerCertLDAPHostName);
            lomParms.put("com.ibm.ed.lom.server.certificate.ldap.search.base", lomServerCertLDAPSearchBase);
            lomParms.put("com.ibm.ed.lom.server.certificate.ldap.search.filter", lomServerCertLDAPSearchFilter);
            // The boolean is passed as the text "true" or "false".
            lomParms.put("com.ibm.ed.lom.server.certificate.ldap.ssl.connection", isLOMServerCertLDAPSSLEnabled ? "true" : "false");
            lomParms.put("com.ibm.ed.lom.client.dn", lomClientApplicationDN);
            lomParms.put("com.ibm.ed.lom.client.key.store.file", lomClientKeystore);
            lomParms.put("com.ibm.ed.lom.client.key.store.password", lomClientKeystorePsw);
            lomParms.put("com.ibm.ed.lom.client.key.store.type", lomClientKeystoreType);
            lomParms.put("com.ibm.ed.lom.client.key.store.provider", lomClientKeystoreProvider);
            lomParms.put("com.ibm.ed.lom.client.ldif.version", lomClientLDIFVersion);
            lomParms.put("com.ibm.ed.lom.client.ldif.charset", lomClientLDIFCharSet);
            lomParms.put("com.ibm.ed.lom.client.certificate.label", lomClientCertLabel);

            // If init throws, the exception leaves initialize and lomClientInit stays false.
            lom.init(lomParms);
            lomClientInit = true;
        }

    }

    /**
     * Terminates the connector.
     */
    @Override
    public void terminate() {

        // Clearing requires a created client, no test mode and a finished init; any one missing
        // skips the call.
        if (lom != null) {
            if (!isTestMode) {
                if (lomClientInit) {
                    if (verbose) {
                        logmsg("Clearing sensitive data from memory");
                    }
                    lom.clearSensitiveData();
                }
            }
        }

        // Terminate the base class...
        try {
            // terminate declares no checked exceptions, so failures from the base class are caught
            // and not passed on.
            super.terminate();
        }
        catch (Exception ex) {

        }
    }

    /**
     * Invoked by IBM Tivoli Directory Integrator to supply the connector with an entry to be sent to the LoM server.
     * 
     * @param entry
     *            the DI entry that needs to be added.
     * @throws Exception
     *             if there was a problem with the LoM server, or if the entry has no 'lomldif' attribute.
     */
    public void putEntry(Entry entry) throws Exception {

        // Fetch the mandatory 'lomldif' entry's attribute:
        Attribute attr = entry.getAttribute("lomldif");
        // An entry without the attribute, or with no values, is skipped with SkipEntryException
        // rather than failing the flow.
        if (attr != null && attr.size() > 0) {
            // Now retrieve the first value for that attribute:
            String strLdif = (String) attr.getValue(0);
            if (debug || verbose) {
                logmsg("LDIF envelope retrieved from ITDI: " + strLdif);
            }
            // In test mode nothing is sent and the envelope field is left unchanged.
            if (isTestMode) {
                if (debug) {
                    logmsg("In test mode; no LDIF envelope has been sent to LoM server");
                }
            }
            else {
                if (debug) {
                    logmsg("Sending LDIF envelope to LoM server");
                }
                // Encoding to the configured charset and decoding back replaces characters that
                // charset cannot hold, so the LDIF given to use_LDIF holds only characters of that
                // charset; an unknown charset name throws UnsupportedEncodingException.
                envelope = lom.use_LDIF(new String(strLdif.getBytes(lomClientLDIFCharSet), lomClientLDIFCharSet), lomClientTransactionId);
                // The envelope is stored in the field and then sent; an exception from either call
                // leaves putEntry and fails the entry.
                lom.sendEnvelope(envelope);
            }
        }
        else {
            throw new SkipEntryException("Entry has no 'lomldif' attribute");
        }
    }

    /**
     * Returns the version of this connector package.
     * 
     * @return The version of this connector package
     */
    public String getVersion() {
        // Fixed version text reported to the framework.
        return "2.1.1.2012-04-19";
    }

    /**
     * Tells TDI whether this connector supports the checkpoint features or not.
     * 
     * @param checkpointPosition
     *            the checkpoint position after which the connector may need to be restarted. Not used.
     * @return true
     */
    public boolean isCheckpointRestartEnabled(int checkpointPosition) {
        // Returns true for every checkpoint position; the argument is not read.
        return true;
    }

    /**
     * Returns no checkpoint information.
     */
    public Entry getCheckpointInformation() throws Exception {
        // There is no checkpoint state to save, so null is returned for every call.
        return null;
    }

    /**
     * Does nothing, required by TDI when isCheckpointRestartEnabled returns true.
     * 
     * @param alState
     * @param checkpointEntry
     * @param checkpointPosition
     * @throws Exception
     */
    public void prepareForRestart(ALState alState, Entry checkpointEntry, int checkpointPosition) throws Exception {
    }

    /**
     * Terminates the connector and reinitializes it with its own config.
     */
    public void reconnect() throws Exception {
        // Runs the terminate step first so the old client's sensitive data is cleared before a new
        // client is built.
        terminate();
        // Passes this connector as the argument, so the mode is re-read only if this object is a
        // ConnectorMode; otherwise the current mode is checked, and all parameters are read again
        // from the configuration.
        initialize(this);
    }

}
