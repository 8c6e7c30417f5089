package com.ibm.ed.util.lom.di;

import com.ibm.di.connector.Connector;
import com.ibm.di.entry.Attribute;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.MissingConfigurationException;
import com.ibm.di.exceptions.SkipEntryException;
import com.ibm.di.server.ALState;
import com.ibm.di.server.CheckpointRestartInterface;
import com.ibm.di.server.ConnectorMode;
import com.ibm.swat.lom.LOM;

/**
 * ITDI Connector for LoM. Sends the LDIF envelope of each entry to the LoM
 * server.
 */
public class LOMConnector extends Connector implements
    CheckpointRestartInterface {

  /**
   * Connector name for reporting purposes.
   */
  private static final String connectorName = "ITDI LoM Connector";

  /**
   * Default queue manager. Null value indicates that MQ's default queue manager
   * shall be used.
   */
  private static final String DEFAULT_MQ_QUEUE_MANAGER = null;

  /**
   * Default queue name.
   */
  private static final String DEFAULT_MQ_QUEUE_NAME = "LOMQ";

  /**
   * Default SVRCONN channel. If this default channel is used then a binding
   * connection is established.
   */
  private static final String DEFAULT_MQ_CHANNEL = null;

  /**
   * Default MQ host name.
   */
  private static final String DEFAULT_MQ_HOST = "localhost";

  /**
   * Default LDAP host name to connect to for LOM server certification purposes.
   */
  private static final String DEFAULT_LOM_CERT_LDAP_HOST = "ldap.directory.example";

  /**
   * Default LDAP base to search for LOM server certificate.
   */
  private static final String DEFAULT_LOM_CERT_SEARCH_BASE = "ou=bluepages,o=ibm.com";

  /**
   * Default LDAP search filter to retrieve LOM server certificate.
   */
  private static final String DEFAULT_LOM_CERT_SEARCH_FILTER = "cn=lom_server";

  /**
   * Default MQ port number.
   */
  private static final int DEFAULT_MQ_PORT = 1414;

  /**
   * Default transactionid.
   */
  private static final String DEFAULT_TRANSACTION_ID = "LOM";

  /**
   * Default GWA Security exit value. The GWA Security exit is enabled when this
   * value is <code>true</code>.
   */
  private static final boolean DEFAULT_GWA_SECURITY_EXIT = false;

  /**
   * Default behavior, verbose mode.
   */
  private static final boolean DEFAULT_VERBOSE = false;

  /**
   * Default behavior, testing mode. LDAP entries are not sent to LoM when this
   * value is <code>true</code>.
   */
  private static final boolean DEFAULT_TEST_MODE = false;

  /**
   * Default LDIF version.
   */
  private static final String DEFAULT_LDIF_VERSION = "1";

  /**
   * Default LDIF character set.
   */
  private static final String DEFAULT_LDIF_CHARSET = "ISO-8859-1";

  /**
   * Default SASL indicator. SASL will be used when set to
   * <code>true</code>.
   */
  private static final boolean DEFAULT_SASL_USE = false;

  /**
   * LOM instance.
   */
  private LOM lom;

  /**
   * Queue Manager Name.
   */
  private String mqQManager = DEFAULT_MQ_QUEUE_MANAGER;

  /**
   * Queue name.
   */
  private String mqQName = DEFAULT_MQ_QUEUE_NAME;

  /**
   * Channel name.
   */
  private String mqChannel = DEFAULT_MQ_CHANNEL;

  /**
   * MQ host name.
   */
  private String mqHostName = DEFAULT_MQ_HOST;

  /**
   * MQ port number.
   */
  private int mqPortNumber = DEFAULT_MQ_PORT;

  /**
   * LDAP host name to connect to for LOM server certification purposes.
   */
  private String ldapHostName = DEFAULT_LOM_CERT_LDAP_HOST;

  /**
   * Search base for LoM server certification LDAP query.
   */
  private String certSearchBase = DEFAULT_LOM_CERT_SEARCH_BASE;

  /**
   * Search filter for LoM server certification LDAP query.
   */
  private String certSearchFilter = DEFAULT_LOM_CERT_SEARCH_FILTER;

  /**
   * LoM server MQ GWA Security Exit flag.
   */
  private boolean useGWASecurityExit = DEFAULT_GWA_SECURITY_EXIT;

  /**
   * LoM clients's DN which correspond to the certificate in the KDB file.
   */
  private String applicationDN;

  /**
   * Key database (KDB) file.
   */
  private String kdbFile;

  /**
   * KDB file password.
   */
  private String kdbPsw;

  /**
   * Transaction ID.
   */
  private String transactionId = DEFAULT_TRANSACTION_ID;

  /**
   * LDIF version.
   */
  private String ldifVersion = DEFAULT_LDIF_VERSION;

  /**
   * LDIF character set.
   */
  private String ldifCharSet = DEFAULT_LDIF_CHARSET;

  /**
   * SASL use indicator.
   */
  private boolean useSasl = DEFAULT_SASL_USE;

  /**
   * Debug flag.
   */
  private boolean debug = false;

  /**
   * The envelope.
   */
  private byte[] envelope;

  /**
   * Client initialization flag. LoM client has been initialized when this value
   * is <code>true</code>.
   */
  private boolean lomClientInit = false;

  /**
   * Verbose indicator. Default is <code>false</code>. All events are logged
   * when this value is <code>true</code>.
   */
  private boolean verbose = DEFAULT_VERBOSE;

  /**
   * Test mode condition. In test mode, LDIF envelopes are not sent to LoM
   * server.
   */
  private boolean isTestMode = DEFAULT_TEST_MODE;

  /**
   * Connector Mode (4 is AddOnly).
   */
  private int connectorMode = 4;

  /**
   * Creates the connector and sets its name and supported modes.
   */
  public LOMConnector() {
    // This name is used for reporting.
    setName(connectorName);
    // AddOnly is the only mode offered, matching the check in initialize.
    setModes(new String[] { "AddOnly" });
  }

  /**
   * Initializes the connector. Resource checking is performed during
   * initialization. Resources can be locks, connections, etc.
   * 
   * @param userObj
   *            The user data to initialize the connector.
   * @exception Exception
   *                if the connector fails to initialize.
   */
  public void initialize(Object userObj) throws Exception {

    // Get the connector mode.
    if ((userObj != null) && (userObj instanceof ConnectorMode)) {
      // The mode is taken only from a ConnectorMode argument. Any other object keeps the current
      // value, which starts as 4.
      connectorMode = ((ConnectorMode) userObj).getMode();
    }

    // Only AddOnly mode is supported:
    switch (connectorMode) {
    // Mode 4 is AddOnly. Any other mode fails here, before any configuration is read.
    case 4:
      break;
    default:
      throw new MissingConfigurationException("LOMConnector",
          "Invalid connector mode");
    }

    // Get the configuration:
    super.initialize(userObj);

    // Get and validate the queue name:
    if ((mqQName = getParam("mqQName")) == null) {
      // mqQName and mqHostName must be present, but a blank value is accepted here and replaced by
      // its default further down.
      throw new MissingConfigurationException("LOMConnector", "mqQName");
    }

    // Get and validate the host name:
    if ((mqHostName = getParam("mqHostName")) == null) {
      throw new MissingConfigurationException("LOMConnector", "mqHostName");
    }

    // Get and validate the Application DN:
    if ((applicationDN = getParam("applicationDN")) == null) {
      throw new MissingConfigurationException("LOMConnector", "applicationDN");
    }
    // Unlike the queue and host names, a blank DN, key database file or password is rejected
    // rather than defaulted.
    if (applicationDN.trim().equals("")) {
      throw new MissingConfigurationException("LOMConnector", "applicationDN");
    }

    // Get and validate key database file:
    if ((kdbFile = getParam("kdbFile")) == null) {
      throw new MissingConfigurationException("LOMConnector", "kdbFile");
    }
    if (kdbFile.trim().equals("")) {
      throw new MissingConfigurationException("LOMConnector", "kdbFile");
    }

    // Get and validate key database password:
    if ((kdbPsw = getParam("kdbPsw")) == null) {
      throw new MissingConfigurationException("LOMConnector", "kdbPsw");
    }
    if (kdbPsw.trim().equals("")) {
      throw new MissingConfigurationException("LOMConnector", "kdbPsw");
    }

    // Now get the optional elements:

    // Queue name:
    if (mqQName.trim().equals("")) {
      mqQName = DEFAULT_MQ_QUEUE_NAME;
    }

    // MQ host name:
    if (mqHostName.trim().equals("")) {
      mqHostName = DEFAULT_MQ_HOST;
    }

    // Queue manager:
    if (hasConfigValue("mqQManager")) {
      // An optional value that is set but blank falls back to its default. For the queue manager
      // and channel the default is null.
      mqQManager = getParam("mqQManager");
      if (mqQManager.trim().equals("")) {
        mqQManager = DEFAULT_MQ_QUEUE_MANAGER;
      }
    }

    // Channel:
    if (hasConfigValue("mqChannel")) {
      mqChannel = getParam("mqChannel");
      if (mqChannel.trim().equals("")) {
        mqChannel = DEFAULT_MQ_CHANNEL;
      }
    }

    // MQ port number:
    if (hasConfigValue("mqPortNumber")) {
      String strMqPortNumber = getParam("mqPortNumber");
      try {
        // Any integer is taken as the port. Only a value that does not parse falls back to 1414.
        mqPortNumber = Integer.parseInt(strMqPortNumber, 10);
      } catch (NumberFormatException nfe) {
        mqPortNumber = DEFAULT_MQ_PORT;
      }
    }

    // LDAP host name for LoM certification:
    if (hasConfigValue("ldapHostName")) {
      ldapHostName = getParam("ldapHostName");
      if (ldapHostName.trim().equals("")) {
        ldapHostName = DEFAULT_LOM_CERT_LDAP_HOST;
      }
    }

    // LDAP host search base for LoM certification:
    if (hasConfigValue("certSearchBase")) {
      certSearchBase = getParam("certSearchBase");
      if (certSearchBase.trim().equals("")) {
        certSearchBase = DEFAULT_LOM_CERT_SEARCH_BASE;
      }
    }

    // LDAP host search filter for LoM certification:
    if (hasConfigValue("certSearchFilter")) {
      certSearchFilter = getParam("certSearchFilter");
      if (certSearchFilter.trim().equals("")) {
        certSearchFilter = DEFAULT_LOM_CERT_SEARCH_FILTER;
      }
    }

    // Transaction ID:
    if (hasConfigValue("transactionId")) {
      transactionId = getParam("transactionId");
      if (transactionId.trim().equals("")) {
        transactionId = DEFAULT_TRANSACTION_ID;
      }
    }

    // GWA Security exit:
    if (hasConfigValue("useGWASecurityExit")) {
      String strGwa = getParam("useGWASecurityExit");
      // Only "true", in any case, enables the exit. Any other text, such as "yes" or "1", disables
      // it.
      useGWASecurityExit = strGwa.equalsIgnoreCase("TRUE");
    }

    // SASL use:
    if (hasConfigValue("useSasl")) {
      String strSasl = getParam("useSasl");
      useSasl = strSasl.equalsIgnoreCase("TRUE");
    }

    // Test mode:
    if (hasConfigValue("testMode")) {
      String testStr = getParam("testMode");
      // Test mode needs the same "true" spelling. Any other value turns it off.
      isTestMode = testStr.equalsIgnoreCase("TRUE");
    }

    // LDIF version:
    if (hasConfigValue("ldifVersion")) {
      ldifVersion = getParam("ldifVersion");
      if (ldifVersion.trim().equals("")) {
        ldifVersion = DEFAULT_LDIF_VERSION;
      }
    }

    // LDIF character set:
    if (hasConfigValue("ldifCharSet")) {
      ldifCharSet = getParam("ldifCharSet");
      if (ldifCharSet.trim().equals("")) {
        ldifCharSet = DEFAULT_LDIF_CHARSET;
      }
    }

    // Verbose mode:
    if (hasConfigValue("verboseOutput")) {
      String vrbStr = getParam("verboseOutput");
      verbose = vrbStr.equalsIgnoreCase("TRUE");
    }

    // debug comes from the base connector. Either it or verbose turns on the listing below and the
    // envelope logging in putEntry.
    debug = debugMode();

    // The key database password is left out of this listing.
    if (debug || verbose) {
      logmsg("MQ Server ............................. " + mqHostName);
      logmsg("MQ Port Number ........................ " + mqPortNumber);
      logmsg("MQ Queue Manager ...................... " + mqQManager);
      logmsg("MQ Queue Name ......................... " + mqQName);
      logmsg("MQ Channel ............................ " + mqChannel);
      logmsg("Use GWA Security Exit ................. " + useGWASecurityExit);
      logmsg("Application DN ........................ " + applicationDN);
      logmsg("KDB File .............................. " + kdbFile);
      logmsg("LDAP Server ........................... " + ldapHostName);
      logmsg("Search base for LOM certification ..... " + certSearchBase);
      logmsg("Search filter for LOM certification ... " + certSearchFilter);
      logmsg("LDIF version .......................... " + ldifVersion);
      logmsg("LDIF charset .......................... " + ldifCharSet);
      logmsg("Transaction ID ........................ " + transactionId);
      logmsg("Use SASL .............................. " + useSasl);
      logmsg("Test mode ............................. " + isTestMode);
    }

    // In test mode no LOM is created and lom stays null. putEntry and terminate both check
    // isTestMode before using it.
    if (!isTestMode) {
      lom = new LOM();
      lom.setMQQManager(mqQManager);
      lom.setMQQName(mqQName);
      lom.setMQChannel(mqChannel);
      lom.setMQHostName(mqHostName);
      lom.setMQPort(mqPortNumber);
      lom.setUseGWASecurityExit(useGWASecurityExit);
      // lomClientInit is set only after init returns. If init throws, terminate skips
      // clearSensitiveData.
      lom.init(ldapHostName, applicationDN, kdbFile, 
          kdbPsw, ldifVersion, ldifCharSet, certSearchBase,
          certSearchFilter, useSasl);
      lomClientInit = true;
      // The transaction ID is applied only after init has completed.
      lom.setID(transactionId);
    }

  }

  /**
   * Terminates the connection.
   */
  public void terminate() {

    // Clear sensitive data from memory
    if (lom != null) {
      // Sensitive data is cleared only for a client that was built and fully initialized.
      if (!isTestMode) {
        if ( lomClientInit ) {
          if (verbose) {
            logmsg("Clearing sensitive data from memory");
          }
          lom.clearSensitiveData();
        }
      }
    }

    // Any failure from the base terminate is ignored, so terminate never throws and reconnect
    // always goes on to initialize.
    try {
      super.terminate();
    } catch (Exception e) {
    }
  }

  /**
   * Adds an entry. The LDIF envelope is extracted from the
   * <code>lomldif</code> attribute. If not present, then the entry is skipped
   * using the SkipEntryException exception.
   * <p>
   * When not in test mode, the LDIF envelope is sent to the LoM server.
   * 
   * @param entry
   *            The entry to add.
   * @exception java.lang.Exception
   *                If any type of failure occurs.
   */
  public void putEntry(Entry entry) throws Exception {

    // The entry contains attribute lomldif which contains the LDIF envelope
    Attribute attr = entry.getAttribute("lomldif");

    // A missing or empty lomldif attribute skips this entry with SkipEntryException instead of
    // failing the run. Only the first value is used.
    if ((attr == null) || (attr.size() <= 0)) {
      throw new SkipEntryException("Entry has no 'lomldif' attribute");
    }

    // Get the value:
    String strLdif = (String) attr.getValue(0);

    if (debug || verbose) {
      // The whole envelope text is logged when debug or verbose is on.
      logmsg("LDIF envelope retrieved from ITDI: " + strLdif);
    }

    // Send the envelope to LoM Server when not in test mode:
    if (isTestMode) {
      // Just log that we are in test mode.
      if (debug) {
        logmsg("In test mode; no LDIF envelope has been sent to LoM server");
      }
    } else {
      // Test mode is not ON. Access the LoM Server:
      if (debug) {
        logmsg("Sending LDIF envelope to LoM server");
      }
      // The text is encoded and read back in ldifCharSet (ISO-8859-1 by default) before use_LDIF
      // builds the envelope.
      envelope = lom.use_LDIF(new String(strLdif.getBytes(ldifCharSet), ldifCharSet));
      // The built envelope is kept in the envelope field until the next entry replaces it.
      lom.sendEnvelope(envelope);
    }

  }

  /**
   * Retrieve the version of this connector.
   * 
   * @return The version of this connector.
   */
  public String getVersion() {
    return "2.0.2005-03-13";
  }

  /**
   * Returns true for any argument. The two checkpoint methods below do no work.
   */
  public boolean isCheckpointRestartEnabled(int checkpointPosition) {
    return true;
  }

  public Entry getCheckpointInformation() throws Exception {
    // Not implemented.
    return null;
  }

  public void prepareForRestart(ALState alState,
      Entry checkpointEntry, int checkpointPosition) throws Exception {
    // Not implemented.

  }

  /**
   * terminate clears the sensitive data, and initialize then re-reads the configuration and builds
   * a new LOM client. connectorMode carries over unless this object is a ConnectorMode.
   */
  public void reconnect() throws Exception {
    terminate();
    initialize(this);
  }

}
