/*
 * Reads reply messages from an MQ queue through a LOMReplyManager and turns each one into an Entry
 * with fixed attribute names, for use as an iterator-only connector. initialize reads and checks
 * the connector parameters, applies defaults, then configures and initializes the manager;
 * getNextEntry must only run after that, since it uses the manager directly. getNextEntry polls
 * the manager, sleeping between empty polls until a reply arrives or the timeout passes, then
 * decrypts the reply and copies its fields into attributes. terminate asks the manager to clear
 * its sensitive data, and reconnect is simply terminate followed by initialize.
 */
package com.ibm.ed.util.lom.di;

import com.ibm.di.connector.Connector;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.MissingConfigurationException;
import com.ibm.di.server.ALState;
import com.ibm.di.server.ConnectorMode;
import com.ibm.swat.lom.LOMConstant;
import com.ibm.swat.lom.LOMReply;
import com.ibm.swat.lom.LOMReplyManager;

import java.util.HashMap;
import java.util.Map;

public class LOMReplyQueueConnector extends Connector
{
    //-------------------------------------------------------------------------
    // LOM Reply Manager Connector (single mode only)
    public LOMReplyQueueConnector()
    {
        setName(connectorName);
        // Only the Iterator mode is advertised, which matches the mode check in initialize.
        setModes(new String[] { "Iterator" });
    }
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Initialize Connector
    //-------------------------------------------------------------------------
    @Override
    public void initialize(Object userObj) throws Exception
    {
        // When userObj is not a ConnectorMode, connectorMode keeps its previous value, which
        // starts at 0; reconnect passes this connector itself, so that path also depends on the
        // instanceof test.
        if ( userObj != null && userObj instanceof ConnectorMode ) {
            connectorMode = ((ConnectorMode) userObj).getMode();
        }
        // Any mode other than 0 is rejected before super.initialize runs, so an unsupported mode
        // fails without the base connector being initialized.
        if (connectorMode != 0 ) {
            throw new MissingConfigurationException("LOMReplyQueueConnector", "Invalid connector mode");
        }

        super.initialize(userObj);

        
        // MQ configuration parameters
        
        mqQName = getParam("mqQName");
        // The queue name and host name must be present but may be blank; a blank value is replaced
        // further down with LOMQ or localhost. The DN, keystore file and keystore password below
        // must be both present and non-blank.
        if ( mqQName == null ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "mqQName");
        }

        mqHostName = getParam("mqHostName");
        if ( mqHostName == null ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "mqHostName");
        }
        
        lomClientApplicationDn = getParam("lomClientApplicationDN");
        if ( lomClientApplicationDn == null ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "lomClientApplicationDN");
        }
        if ( lomClientApplicationDn.trim().equals("") ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "lomClientApplicationDN");        
        }
        
        lomClientKeystoreFile = getParam("lomClientKeystore");
        if ( lomClientKeystoreFile == null ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "lomClientKeystore");
        }
        if ( lomClientKeystoreFile.trim().equals("") ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "lomClientKeystore");        
        }
        
        lomClientKeystorePassword = getParam("lomClientKeystorePsw");
        if ( lomClientKeystorePassword == null ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "lomClientKeystorePsw");
        }
        if ( lomClientKeystorePassword.trim().equals("") ) {
        	throw new MissingConfigurationException("LOMReplyQueueConnector", "lomClientKeystorePsw");        
        }

        
        // Apply defaults to any unconfigured optional parameter
        
        if ( mqQName.trim().equals("") ) {
        	mqQName = "LOMQ";
        }
        if ( mqHostName.trim().equals("") ) {
        	mqHostName = "localhost";
        }
        
        // Each optional parameter is read only when configured, so an absent one keeps its field
        // initializer, while a configured but blank one falls back to that same default.
        if ( hasConfigValue("mqQManager") ) {
            mqQManager = getParam("mqQManager");
            if ( mqQManager.trim().equals("") ) {
            	mqQManager = LOMConstant.DEFAULT_MQ_QUEUE_MANAGER;
            }
        }      
        if ( hasConfigValue("mqChannel") ) {
            mqChannel = getParam("mqChannel");
            if ( mqChannel.trim().equals("") ) {
            	mqChannel = LOMConstant.DEFAULT_MQ_CHANNEL;
            }
        }   
        if ( hasConfigValue("mqPortNumber") ) {
            String strMqPortNumber = getParam("mqPortNumber");
            // A blank or non-numeric port makes parseInt throw, giving 1414; a negative number is
            // kept unchanged because no range is checked.
            try {
                mqPortNumber = Integer.parseInt(strMqPortNumber, 10);
            } catch (NumberFormatException nfe) {
                mqPortNumber = 1414;
            }
        }       
        if ( hasConfigValue("mqGWASecurityExitEnabled") ) {
            // Any value other than TRUE in any letter case, such as yes or 1, turns the security
            // exit off.
            mqGwaSecurityExitEnabled = getParam("mqGWASecurityExitEnabled").equalsIgnoreCase("TRUE");
        }
        if ( hasConfigValue("lomClientKeystoreType") ) {
            lomClientKeystoreType = getParam("lomClientKeystoreType");
            if ( lomClientKeystoreType.trim().equals("") ) {
            	lomClientKeystoreType = "CMS";
            }
        }
        if ( hasConfigValue("lomClientKeystoreProvider") ) {
        	lomClientKeystoreProvider = getParam("lomClientKeystoreProvider");
            if ( lomClientKeystoreProvider.trim().equals("") ) {
            	lomClientKeystoreProvider = "IBMJCE";
            }
        }
        if ( hasConfigValue("lomClientCertLabel") ) {
        	lomClientCertLabel = getParam("lomClientCertLabel");
            if ( lomClientCertLabel.trim().equals("") ) {
            	lomClientCertLabel = "lomclient";
            }
        }
        if ( hasConfigValue("lomServerCertLDAPHostName") ) {
        	lomServerCertLdapHost = getParam("lomServerCertLDAPHostName");
            if ( lomServerCertLdapHost.trim().equals("") ) {
            	lomServerCertLdapHost = "directory.example";
            }
        }
        if ( hasConfigValue("lomServerCertLDAPSSLEnabled") ) {
        	lomServerCertLdapSsl = getParam("lomServerCertLDAPSSLEnabled").equalsIgnoreCase("TRUE");
        }
        if ( hasConfigValue("lomServerCertLDAPSearchBase") ) {
        	lomServerCertLdapSearchBase = getParam("lomServerCertLDAPSearchBase");
            if ( lomServerCertLdapSearchBase.trim().equals("") ) {
            	lomServerCertLdapSearchBase = "ou=directory,o=corp.example";
            }
        }
        if ( hasConfigValue("lomServerCertLDAPSearchFilter") ) {
        	lomServerCertLdapSearchFilter = getParam("lomServerCertLDAPSearchFilter");
            if ( lomServerCertLdapSearchFilter.trim().equals("") ) {
            	lomServerCertLdapSearchFilter = "cn=lom_server";
            }
        }
        if ( hasConfigValue("mqTimeout") ) {
            try {
                // The value is in seconds and stored in milliseconds, so 30 becomes 30000. A
                // negative value falls back to DEFAULT_TIMEOUT, which is 0, and 0 means
                // getNextEntry waits with no time limit.
                timeOut = Integer.parseInt(getParam("mqTimeout"), 10);
                if ( timeOut < 0 ) {
                    timeOut = DEFAULT_TIMEOUT;
                } else {
                	timeOut = timeOut * 1000;
                }
            } catch (NumberFormatException nfe) {
                timeOut = DEFAULT_TIMEOUT;
            }
        }
        if ( hasConfigValue("sleepInterval") ) {
            try {
            	// Also in seconds: 5 becomes 5000 ms, while 0, negatives and unparseable text all
            	// fall back to 60000 ms.
            	sleepInterval = Integer.parseInt(getParam("sleepInterval"), 10);
                if ( sleepInterval <= 0 ) {
                	sleepInterval = DEFAULT_SLEEP_INTERVAL;
                } else {
                	sleepInterval = sleepInterval * 1000;                	
                }
            } catch (NumberFormatException nfe) {
            	sleepInterval = DEFAULT_SLEEP_INTERVAL;
            }
        }
        if ( hasConfigValue("verboseOutput") ) {
        	verbose = getParam("verboseOutput").equalsIgnoreCase("TRUE");
        }        

        // debug comes from the framework, verbose from the connector parameter; either one enables
        // the settings listing below, but only debug adds the per-sleep and per-message logging in
        // getNextEntry.
        debug = debugMode();

        if ( debug || verbose ) {
            // The keystore password is left out of this listing; every other effective setting is
            // printed after defaults have been applied.
            logmsg("MQ Server ............................. " + mqHostName);
            logmsg("MQ Port Number ........................ " + mqPortNumber);
            logmsg("MQ Queue Manager ...................... " + mqQManager);
            logmsg("MQ Queue Name ......................... " + mqQName);
            logmsg("MQ Channel ............................ " + mqChannel);
            logmsg("MQ GWA Security Exit .................. " + mqGwaSecurityExitEnabled);
            logmsg("LOM Server Cert LDAP Host ............. " + lomServerCertLdapHost);
            logmsg("LOM Server Cert LDAP SSL Connection ... " + lomServerCertLdapSsl);
            logmsg("LOM Server Cert LDAP Search Base ...... " + lomServerCertLdapSearchBase);
            logmsg("LOM Server Cert LDAP Search Filter .... " + lomServerCertLdapSearchFilter);   
            logmsg("LOM Client Application DN ............. " + lomClientApplicationDn);        
            logmsg("LOM Client Keystore File .............. " + lomClientKeystoreFile);
            logmsg("LOM Client Keystore Type .............. " + lomClientKeystoreType);     
            logmsg("LOM Client Keystore Provider .......... " + lomClientKeystoreProvider);
            logmsg("LOM Client Certificate Label .......... " + lomClientCertLabel);                               
            logmsg("Timeout ............................... " + timeOut + " ms");              
            logmsg("Sleep interval ........................ " + sleepInterval + " ms");
        }
        
        // Initialize the LOM Reply Manager from LOM API

        lomReplyMgr = new LOMReplyManager();
        lomReplyMgr.setMQHostName(mqHostName);
        lomReplyMgr.setMQQManager(mqQManager);
        lomReplyMgr.setMQQName(mqQName);
        lomReplyMgr.setMQChannel(mqChannel);
        lomReplyMgr.setMQPort(mqPortNumber);
        lomReplyMgr.setUseGWASecurityExit(mqGwaSecurityExitEnabled);
        // The certificate and keystore settings are handed to the manager as named properties.
        // Only the MQ connection values and the security exit are passed through setters.
        Map<String, String> lomParms = new HashMap<>();     

        lomParms.put("com.ibm.ed.lom.server.certificate.ldap.host", lomServerCertLdapHost);
        lomParms.put("com.ibm.ed.lom.server.certificate.ldap.ssl.connection", ((lomServerCertLdapSsl)?"true":"false"));
        lomParms.put("com.ibm.ed.lom.server.certificate.ldap.search.base", lomServerCertLdapSearchBase);
        lomParms.put("com.ibm.ed.lom.server.certificate.ldap.search.filter", lomServerCertLdapSearchFilter);
        lomParms.put("com.ibm.ed.lom.client.dn", lomClientApplicationDn);
        lomParms.put("com.ibm.ed.lom.client.key.store.file", lomClientKeystoreFile);
        lomParms.put("com.ibm.ed.lom.client.key.store.password", lomClientKeystorePassword);
        lomParms.put("com.ibm.ed.lom.client.key.store.type", lomClientKeystoreType);
        lomParms.put("com.ibm.ed.lom.client.key.store.provider", lomClientKeystoreProvider);
        lomParms.put("com.ibm.ed.lom.client.certificate.label", lomClientCertLabel);        
        // lomReplyMgrInit is set only after init returns, so if init throws, the flag stays false
        // and terminate skips clearSensitiveData.
        lomReplyMgr.init(lomParms);
        lomReplyMgrInit = true;
    }
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Terminate Connector
    //-------------------------------------------------------------------------
    @Override
    public void terminate()
    {
    	// Both checks are needed because terminate can run when initialize failed before the
    	// manager was created or before its init completed.
    	if ( lomReplyMgr != null && lomReplyMgrInit ) {
    		if ( verbose ) {
    			logmsg("Clearing sensitive data from memory");
    		}
    		lomReplyMgr.clearSensitiveData();
    	}
    	// Any exception from the base terminate is swallowed, so terminate never throws and
    	// reconnect always goes on to initialize.
    	try {
            super.terminate();
        } catch (Exception e) {
        	
        }
    }
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Get Next Entity Entry from MQSeries Queue
    //-------------------------------------------------------------------------
    public Entry getNextEntry() throws Exception
    {        
        // The timeout is measured from the start of this call, not from the previous reply, so
        // each call gets its own full time budget.
        long time = System.currentTimeMillis();    
        
        for(;;) {        
            
            // The reply is kept in a field, so it stays referenced between calls until the next
            // one replaces it.
            lomReply = lomReplyMgr.getNextReply();        
            if ( lomReply != null ) {
            	if ( debug || verbose) {
            		logmsg("Retrieved a LoM reply message; processing..");
            	}
            	break;
            }
            // The elapsed time is checked only after an empty poll and before sleeping, so the
            // real wait can exceed timeOut by up to one sleep interval: with timeOut 30000 and
            // sleepInterval 60000, the first empty poll at 0 ms sleeps, and the second empty poll
            // at about 60000 ms returns null.
            if ( timeOut != 0 && ((System.currentTimeMillis() - time) > timeOut) ) {
                logmsg("Time limit of " + timeOut + " ms. exceeded; exiting");
                return null;
            }
            if ( debug ) {
            	logmsg("Sleeping for " + sleepInterval + " ms.");
            }
            // With timeOut 0 this loop exits only when a reply arrives or the sleep is
            // interrupted, in which case InterruptedException propagates to the caller.
            Thread.sleep(sleepInterval);
        }     
        
        // The reply is decrypted in place before any field is read, since the attribute values
        // below come from this same object.
        lomReplyMgr.decryptReply(lomReply);        

        Entry e = new Entry();
        
        e.setAttribute("exploiterdn", lomReply.getExploiterDN());
        // The numeric return codes are turned into strings by concatenation, so every attribute
        // set here except those copied straight from the reply holds text.
        e.setAttribute("entitlementrc", "" + lomReply.getEntitlement_RC().getCode());
        e.setAttribute("entitlementmessage", lomReply.getEntitlement_RC().getMessage());
        e.setAttribute("ldaprc", "" + lomReply.getLDAP_RC().getCode());        
        e.setAttribute("ldapmessage", lomReply.getLDAP_RC().getMessage());
        e.setAttribute("transactionid", lomReply.getID());
        e.setAttribute("ldif", lomReply.getLDIF());        
        // success is always the literal string true or false, not a boolean value.
        e.setAttribute("success", ((lomReply.wasSuccessful()) ? "true" : "false"));

       if ( debug ) {
    	   logmsg("Message: " + e.toString());
       }
       return e;         
    }
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Returns the version level of this connector
    //-------------------------------------------------------------------------
    public String getVersion()
    {
        // The fixed string returned here is the value reported as this connector's version.
        return "1.1.2013-02-03";
    }
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Checkpoint/restart methods
    //-------------------------------------------------------------------------
    public boolean isCheckpointRestartEnabled(int mode)
    {
        // Checkpoint/restart is reported as enabled for every mode, yet no checkpoint data is
        // produced and restart does nothing, so a restart simply resumes reading whatever the
        // queue holds next.
        return true;
    }
    public Entry getCheckpointInformation() throws Exception
    {
        return null;
    }
    public void prepareForRestart(ALState restartData, Entry checkpointData, int flag) throws Exception
    {
        // Not needed
    }
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Reconnect
    //-------------------------------------------------------------------------
    public void reconnect() throws Exception
    {
        // initialize rereads every parameter, so changed configuration takes effect on reconnect;
        // the mode check uses the existing connectorMode value when this connector is not a
        // ConnectorMode.
        terminate();
        initialize(this);
    }
    //-------------------------------------------------------------------------
    
    private static final String connectorName            = "ITDI LoM Reply Queue Connector";
    private static final boolean DEFAULT_VERBOSE          = false;   
    /**
     * 60000 ms is both the initial interval and the fallback for invalid configured values.
     */
    private static final int DEFAULT_SLEEP_INTERVAL       = 60000;    
    /**
     * Zero means no timeout in getNextEntry, so by default it polls until a reply arrives.
     */
    private static final int DEFAULT_TIMEOUT              = 0;
    private LOMReplyManager lomReplyMgr;
    /**
     * These initializers act as the defaults for optional parameters that are not configured;
     * initialize applies the same values again when a configured value is blank.
     */
    private String mqQManager                             = LOMConstant.DEFAULT_MQ_QUEUE_MANAGER;
    private String mqQName						          = "LOMQ";
    private String mqChannel					          = LOMConstant.DEFAULT_MQ_CHANNEL;
    private String mqHostName                             = "localhost";
    private int mqPortNumber                              = 1414;
    private boolean mqGwaSecurityExitEnabled              = false;
    private String lomServerCertLdapHost                  = "directory.example";
    private String lomServerCertLdapSearchBase            = "ou=directory,o=corp.example";
    private String lomServerCertLdapSearchFilter          = "cn=lom_server";    
    private boolean lomServerCertLdapSsl                  = false;
    /**
     * The DN, keystore file and keystore password have no default because initialize rejects a
     * missing or blank value for each of them.
     */
    private String lomClientApplicationDn;
    private String lomClientKeystoreFile;
    private String lomClientKeystorePassword;
    private String lomClientKeystoreType                  = "CMS";
    private String lomClientKeystoreProvider              = "IBMJCE";
    private String lomClientCertLabel                     = "lomclient";
    private int timeOut                                   = DEFAULT_TIMEOUT;    
    private int sleepInterval                             = DEFAULT_SLEEP_INTERVAL;
    private boolean debug                                 = false;    
    private LOMReply lomReply;
    /**
     * Tracks whether lomReplyMgr.init completed, which gates clearSensitiveData in terminate.
     */
    private boolean lomReplyMgrInit             = false;   
    private boolean verbose                      = DEFAULT_VERBOSE;
    /**
     * Only 0 is accepted by initialize; any other value makes it throw.
     */
    private int connectorMode                   = 0;
}
