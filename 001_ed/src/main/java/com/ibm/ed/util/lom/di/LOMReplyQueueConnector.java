package com.ibm.ed.util.lom.di;

import com.ibm.di.connector.Connector;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.MissingConfigurationException;
import com.ibm.di.server.ALState;
import com.ibm.di.server.CheckpointRestartInterface;
import com.ibm.di.server.ConnectorMode;
import com.ibm.swat.lom.LOMReply;
import com.ibm.swat.lom.LOMReplyManager;

/**
 * ITDI Connector to receive LoM reply messages.
 */
public class LOMReplyQueueConnector extends Connector implements
    CheckpointRestartInterface {

  /**
   * Connector name for reporting purposes.
   */
  private static final String connectorName = "ITDI LoM Reply Queue Connector";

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
   * Default GWA Security exit value. The GWA Security exit is enabled when this
   * value is <code>true</code>.
   */
  private static final boolean DEFAULT_GWA_SECURITY_EXIT = false;

  /**
   * Default behavior, verbose mode.
   */
  private static final boolean DEFAULT_VERBOSE = false;

  /**
   * Default sleep interval in milliseconds.
   */
  private static final int DEFAULT_SLEEP_INTERVAL = 60 * 1000;

  /**
   * Default timeout in milliseconds. 0 indicates unlimited timeout.
   */
  private static final int DEFAULT_TIMEOUT = 0;

  /**
   * LoM reply manager.
   */
  private LOMReplyManager lomReplyMgr;
  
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
   * Timeout in milliseconds.
   */
  private int timeOut = DEFAULT_TIMEOUT;

  /**
   * Sleep interval in milliseconds.
   */
  private int sleepInterval = DEFAULT_SLEEP_INTERVAL;

  /**
   * Debug flag.
   */
  private boolean debug = false;

  /**
   * LoM reply from server.
   */
  private LOMReply lomReply;

  /**
   * LOM Reply Manager initialization flag.
   */
  private boolean lomReplyMgrInit = false;

  /**
   * Verbose indicator. Default is <code>false</code>. All events are logged
   * when this value is <code>true</code>.
   */
  private boolean verbose = DEFAULT_VERBOSE;

  /**
   * Connector Mode (0 is Iterator).
   */
  private int connectorMode = 0;

  /**
   * Creates the connector and sets its name and supported modes.
   */
  public LOMReplyQueueConnector() {
    // This name is used for reporting.
    setName(connectorName);
    // Iterator is the only mode offered, matching the check in initialize.
    setModes(new String[] { "Iterator" });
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
      // The mode is taken only from a ConnectorMode argument. Otherwise the current value is kept,
      // which starts as 0.
      connectorMode = ((ConnectorMode) userObj).getMode();
    }

    // Only Iterator mode is supported:
    switch (connectorMode) {
    // Mode 0 is Iterator. Any other mode fails before any configuration is read.
    case 0:
      break;
    default:
      throw new MissingConfigurationException("LOMReplyQueueConnector",
          "Invalid connector mode");
    }

    // Get the configuration:
    super.initialize(userObj);

    // Get and validate the queue name:
    if ((mqQName = getParam("mqQName")) == null) {
      // mqQName and mqHostName must be present, but a blank value is replaced by its default
      // further down.
      throw new MissingConfigurationException("LOMReplyQueueConnector", "mqQName");
    }

    // Get and validate the host name:
    if ((mqHostName = getParam("mqHostName")) == null) {
      throw new MissingConfigurationException("LOMReplyQueueConnector", "mqHostName");
    }

    // Get and validate the Application DN:
    if ((applicationDN = getParam("applicationDN")) == null) {
      throw new MissingConfigurationException("LOMReplyQueueConnector", "applicationDN");
    }
    // A blank DN, key database file or password is rejected rather than defaulted.
    if (applicationDN.trim().equals("")) {
      throw new MissingConfigurationException("LOMReplyQueueConnector", "applicationDN");
    }

    // Get and validate key database file:
    if ((kdbFile = getParam("kdbFile")) == null) {
      throw new MissingConfigurationException("LOMReplyQueueConnector", "kdbFile");
    }
    if (kdbFile.trim().equals("")) {
      throw new MissingConfigurationException("LOMReplyQueueConnector", "kdbFile");
    }

    // Get and validate key database password:
    if ((kdbPsw = getParam("kdbPsw")) == null) {
      throw new MissingConfigurationException("LOMReplyQueueConnector", "kdbPsw");
    }
    if (kdbPsw.trim().equals("")) {
      throw new MissingConfigurationException("LOMReplyQueueConnector", "kdbPsw");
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
      // A set but blank value falls back to its default, which is null for the queue manager and
      // channel.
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
        // Any integer is taken as the port. A value that does not parse falls back to 1414.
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

    // GWA Security exit:
    if (hasConfigValue("useGWASecurityExit")) {
      String strGwa = getParam("useGWASecurityExit");
      // Only "true", in any case, enables the exit.
      useGWASecurityExit = strGwa.equalsIgnoreCase("TRUE");
    }

    // Timeout in milliseconds:
    if (hasConfigValue("mqTimeout")) {
      // mqTimeout is given in seconds and stored in milliseconds, so 30 becomes 30000. A negative
      // value becomes 0, meaning no limit. A value above 2147483 overflows the int product.
      try {
        timeOut = Integer.parseInt(getParam("mqTimeout"), 10);
        if (timeOut < 0) {
          timeOut = DEFAULT_TIMEOUT;
        } else {
          // Timeout is in seconds; multiply by 1000:
          timeOut = timeOut * 1000;
        }
      } catch (NumberFormatException nfe) {
        timeOut = DEFAULT_TIMEOUT;
      }
    }

    // Sleep interval in milliseconds:
    if (hasConfigValue("sleepInterval")) {
      try {
        // sleepInterval is given in seconds, so 5 becomes 5000 ms. Zero, negative or non-numeric
        // values give the 60000 ms default.
        sleepInterval = Integer.parseInt(getParam("sleepInterval"), 10);
        if (sleepInterval <= 0) {
          sleepInterval = DEFAULT_SLEEP_INTERVAL;
        } else {
          // Interval is in seconds; multiply by 1000:
          sleepInterval = sleepInterval * 1000;
        }
      } catch (NumberFormatException nfe) {
        sleepInterval = DEFAULT_SLEEP_INTERVAL;
      }
    }

    // Verbose mode:
    if (hasConfigValue("verboseOutput")) {
      String vrbStr = getParam("verboseOutput");
      verbose = vrbStr.equalsIgnoreCase("TRUE");
    }

    // debug comes from the base connector. Either it or verbose turns on the listing below.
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
      logmsg("Timeout ............................... " + timeOut + " ms");
      logmsg("Sleep interval ........................ " + sleepInterval + " ms");
    }

    // There is no test mode here, so the reply manager is always built.
    lomReplyMgr = new LOMReplyManager();
    lomReplyMgr.setMQHostName(mqHostName);
    lomReplyMgr.setMQQManager(mqQManager);
    lomReplyMgr.setMQQName(mqQName);
    lomReplyMgr.setMQChannel(mqChannel);
    lomReplyMgr.setMQPort(mqPortNumber);
    lomReplyMgr.setUseGWASecurityExit(useGWASecurityExit);
    lomReplyMgr.init(ldapHostName, applicationDN, kdbFile, kdbPsw, certSearchBase, certSearchFilter);
    // The flag is set only after init returns, so terminate skips clearSensitiveData when init has
    // thrown.
    lomReplyMgrInit = true;
  }

  /**
   * Terminates the connection.
   */
  public void terminate() {

    // Clear sensitive data from memory
    if (lomReplyMgr != null) {
      // Sensitive data is cleared only for a manager that was fully initialized.
      if (lomReplyMgrInit) {
        if (verbose) {
          logmsg("Clearing sensitive data from memory");
        }
        lomReplyMgr.clearSensitiveData();
      }
    }

    // Any failure from the base terminate is ignored, so reconnect always goes on to initialize.
    try {
      super.terminate();
    } catch (Exception e) {
    }
  }

  /**
   * Gets the next LoM Reply message from the reply queue.
   * @return the next entry or null if the time limit is exceeded.
   * 
   * @throws java.lang.Exception
   *             If any type of failure occurs.
   */
  public Entry getNextEntry() throws Exception {

    // Local variables:
    long time = System.currentTimeMillis();
    // time marks the start of this call, so the timeout limits each call separately, not the
    // connector's lifetime.
    Entry e;

    // This loop polls until a reply arrives. With timeOut 0 it only leaves by returning an entry
    // or by an exception.
    while (true) {
      // Get the next reply message from the queue:
      lomReply = lomReplyMgr.getNextReply();
      if (lomReply != null) {
        // We got a reply; return the entry:
        if ((debug) || (verbose)) {
          logmsg("Retrieved a LoM reply message; processing..");
        }
        // Decrypt the ldif envelope:
        lomReplyMgr.decryptReply(lomReply);
        // Set this entry with relevant data:
        e = new Entry();
        // Every field is read after decryptReply, so ldif holds what decryptReply produced.
        e.setAttribute("exploiterdn", lomReply.getExploiterDN());
        // Return codes are stored as decimal strings, and success as "true" or "false".
        e.setAttribute("entitlementrc", String.valueOf(lomReply
            .getEntitlement_RC().getCode()));
        e.setAttribute("entitlementmessage", lomReply.getEntitlement_RC()
            .getMessage());
        e.setAttribute("ldaprc", String.valueOf(lomReply.getLDAP_RC().getCode()));
        e.setAttribute("ldapmessage", lomReply.getLDAP_RC().getMessage());
        e.setAttribute("transactionid", lomReply.getID());
        e.setAttribute("ldif", lomReply.getLDIF());
        e.setAttribute("success", (lomReply.wasSuccessful() ? "true" : "false"));
        // Return the entry:
        if (debug) {
          // The full entry is logged only in debug mode, not in verbose mode.
          logmsg("Message: " + e.toString());
        }
        return e;
      } else {
        // We did not get a reply message; check if we have timed out:
        if (timeOut != 0) {
          // There is a timeout value set:
          if ((System.currentTimeMillis() - time) > timeOut) {
            // We're out of time; return null:
            logmsg("Time limit of " + timeOut
                + " ms. exceeded; exiting");
            // The limit is checked only after an empty poll, so a call can run past timeOut by up
            // to one sleep. With timeOut 30000 and sleep 60000, the second empty poll comes at
            // about 60000 ms and returns null.
            return null;
          }
        }
        // Sleep for a bit:
        if (debug) {
          logmsg("Sleeping for " + sleepInterval + " ms.");
        }
        // An interruption during the sleep is thrown out of getNextEntry as InterruptedException.
        Thread.sleep(sleepInterval);
      }
    }
  }

  /**
   * Retrieve the version of this connector.
   * 
   * @return The version of this connector.
   */
  public String getVersion() {
    return "1.0.2005-03-13";
  }

  public boolean isCheckpointRestartEnabled(int checkpointPosition) {
    // Returns true for any argument. The two checkpoint methods below do no work.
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
   * a new reply manager. connectorMode carries over unless this object is a ConnectorMode.
   */
  public void reconnect() throws Exception {
    terminate();
    initialize(this);
  }

}
