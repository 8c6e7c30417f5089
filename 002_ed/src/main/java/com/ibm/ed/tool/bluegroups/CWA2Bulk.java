/*
 * Command-line entry point that reads option flags and a properties file, verifies the admin
 * credentials and that the target group exists, then hands an input reader and an output writer to
 * a CWA2RequestDispatcher thread and waits for it to end. main fills the private static fields at
 * the bottom, first from flags and then from properties, and leaves the defaults in place for
 * anything not given. The synchronized static getters expose those settings to other classes;
 * groupName and the other group details stay null until main has read the properties file. The
 * process exits with code 1 for usage, 2 for missing arguments, 3 for properties problems, 4 for
 * failed authentication or an unreadable input file, and 5 when the group is not found.
 */
package com.ibm.ed.tool.bluegroups;

import com.ibm.ed.util.iip.IIPCwaException;
import com.ibm.ed.util.iip.IIPUtilities;
import com.ibm.swat.password.cwa2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * @version $Version: 1.3.0.0 $
 */
public class CWA2Bulk
{
    /**
     * Prefix put in front of the tool's status and error lines so they can be picked out from
     * other console text.
     */
    protected final static String EYECATCHER = "CWA2Bulk: ";

    /**
     * String containing the version of {@link CWA2Bulk}
     */
    protected final static String VERSION = "1.3.0.0";
    
    /**
     * Constant integer value used when dispatching <code>ADD MEMBERS</code> requests to BlueGroups
     */
    protected final static int ADD_MEMBERS    = 1;

    /**
     * Constant integer value used when dispatching <code>DELETE MEMBERS</code> requests to BlueGroups
     */
    protected final static int DELETE_MEMBERS = 2;
    
    /**
     * Default request time-out value 
     */
    protected final static long   DEFAULT_TIME_LIMIT                   = 20; // 20 seconds.
    
    /**
     * Default interval used when polling the request queue
     */
    protected final static long   DEFAULT_POLL_INTERVAL                = 500; // .5 seconds
    
    /**
     * Minimum poll interval value 
     */
    protected final static long   MINIMUM_POLL_INTERVAL                = 50; // .05 seconds.

    /**
     * Default maximum number of retries after a request failed
     */
    protected final static int    DEFAULT_NUMBER_OF_RETRIES            = 3;
    
    /**
     * Maximum number of retries 
     */
    protected final static int    MAXIMUM_NUMBER_OF_RETRIES            = 10;

    /**
     * Default number of request dispatcher threads 
     */
    protected final static int    DEFAULT_NUMBER_OF_THREADS            = 20;
    
    /**
     * Maximum number of request dispatcher threads
     */
    protected final static int    MAXIMUM_NUMBER_OF_THREADS            = 40;

    /**
     * Default {@link cwa2} LDAP URL for BluePages
     */
    protected final static String DEFAULT_BLUEPAGES_LDAP_URL           = "ldap://personnel.example";
    
    /**
      * Default {@link cwa2} LDAP URL for BlueGroups
      */
    protected final static String DEFAULT_BLUEGROUPS_LDAP_URL          = "ldap://teams.example";

    /**
     * Default {@link cwa2} LDAP version
     */
    protected final static int    DEFAULT_LDAP_VERSION                 = 3;

    /**
     * Default <code>Java Protocol Handler</code> package
     */
    protected final static String DEFAULT_JAVA_PROTOCOL_HANDLER        = "com.ibm.net.ssl.internal.www.protocol";

    /**
     * Default LDAP search base for BluePages
     */
    protected final static String DEFAULT_BLUEPAGES_SEARCH_BASE        = "ou=bluepages,o=ibm.com";

    /**
     * Default LDAP <code>MemberList</code> search base for BlueGroups
     */
    protected final static String DEFAULT_BLUEGROUPS_MEMBERLIST_SEARCH_BASE = "ou=memberlist,ou=ibmgroups,o=ibm.com";

    /**
     * Default LDAP <code>MetaData</code> search base for BlueGroups
     */
    protected final static String DEFAULT_BLUEGROUPS_METADATA_SEARCH_BASE   = "ou=metadata,ou=ibmgroups,o=ibm.com";

    /**
     * Default HTTPS URI for BlueGroups
     */
    protected final static String DEFAULT_BLUEGROUPS_HTTPS_URI              = "https://personnel.example/tools/groups/protect/groups.wss";

    /**
     * Default LDAP connection time-out value for {@link cwa2}
     */
    protected final static int    DEFAULT_BLUEGROUPS_LDAP_CONNECTION_TIMEOUT   = 6000;

    /**
     * Default LDAP search time-out value for {@link cwa2} 
     */
    protected final static int    DEFAULT_BLUEGROUPS_LDAP_SEARCH_TIMEOUT       = 0;
    
    /**
     * Default attribute ID for resolving a member
     */
    protected final static String DEFAULT_MEMBER_ATTRID = "mail";    
    
    /**
     * Runs the job in a fixed sequence: parse flags, load and validate properties, authenticate,
     * confirm the group, open the files, print a summary, then start the dispatcher and block
     * until it ends. Every validation failure ends the JVM through System.exit before the
     * dispatcher is created, so the thread is only started once all checks have passed.
     */
    public static void main( String args[] )
    {
        // ---- set defaults
        
        // ---- easy access to the JVM's System.out and System.err
        PrintStream  out = System.out;
        // Warnings about bad option values and every fatal error go to err; the run summary goes
        // to out.
        PrintStream  err = System.err;
        
        // ---- other defaults
        boolean verbose                    = false;     // -v outputs Properties; defaults to no
        // Both of these are checked after the parsing loop; leaving either unset exits with code
        // 2.
        String propsFileName               = null;      // -p always required: no defaults
        String memberIdFileName            = null;      // -f always required: no defaults
        // When this stays null, or when the named file can't be opened, output goes to System.err
        // and the summary reports it as STDERR.
        String outputFileName              = null;      // -o defaults to STDERR
        
        // start parsing input arguments
        for ( int i = 0; i < args.length; i++ )
        {
            // Flags are matched exactly and case-sensitively; unrecognised arguments are skipped
            // without a message, and a flag given twice keeps its last value. A lone ? prints
            // usage and exits with code 1 at once, even when it follows otherwise valid flags.
            if ( args[i].equals( "?" ) )
            { 
                // will exit
                err.print( "Usage: java com.ibm.ed.tool.bluegroups.CWA2Bulk " );
                err.print( "-r ADD|DELETE -f INPUTFILE -p PROPSFILE " );
                err.print( "[-o OUTPUTFILE] [-n #THREADS] " );
                err.print( "[-i INTERVAL] [-t TIMEOUT] " );
                err.println( "[-x MAXRETRIES] [?] [-v]" );
                System.exit( 1 );
            }
            else if ( args[i].equals( "-p" ) )
            {
                // Each value flag advances i past its value so the loop doesn't read that value as
                // a flag; if the flag is the last argument, the increment ends the loop and the
                // setting keeps its default.
                i++;
                if ( i < args.length ) propsFileName = args[i];
            }
            else if ( args[i].equals( "-v" ) ) verbose = true;
            
            else if ( args[i].equals( "-f" ) )
            {
                i++;
                if ( i < args.length ) memberIdFileName = args[i];
            }

            else if ( args[i].equals( "-o" ) )
            {
                i++;
                if ( i < args.length ) outputFileName = args[i];
            }
            
            else if ( args[i].equals( "-r" ) )
            {
                i++;
                if ( i < args.length )
                {
                    // The operation name is matched ignoring case, so ADD, Add and add all select
                    // ADD_MEMBERS.
                    if ( args[i].equalsIgnoreCase( "add" ) )
                        requestType = ADD_MEMBERS;
                    else if ( args[i].equalsIgnoreCase( "delete" ) )
                        requestType = DELETE_MEMBERS;
                    else
                    {
                        // An unknown operation falls back to ADD_MEMBERS instead of stopping, so a
                        // run with -r remove still adds members.
                        requestType = ADD_MEMBERS;
                        err.print( EYECATCHER + "Invalid request type: "      + args[i] );
                        err.println( "; using default: "                     + requestType );
                    }
                }
            }

            else if ( args[i].equals( "-t" ) )
            {
                i++;
                if ( i < args.length )
                {
                    try { 
                        // The value is read as whole seconds and converted to milliseconds below.
                        timeLimit = Integer.parseInt( args[i], 10 );
                        // Values under DEFAULT_TIME_LIMIT are replaced rather than raised to the
                        // limit: -t 30 gives 30000 ms, while -t 5 gives the 20000 ms default.
                        if ( timeLimit >= DEFAULT_TIME_LIMIT )
                            timeLimit *= 1000; // seconds to milliseconds
                        else
                        {
                            timeLimit = DEFAULT_TIME_LIMIT * 1000;
                            err.print( EYECATCHER + "Insufficient timeout value: " + args[i] );
                            err.println( "; using default: "                        + timeLimit / 1000 + "s" );
                        } 
                    }
                    catch ( NumberFormatException nfe )
                    {
                        // Non-numeric input such as -t 1.5 or -t abc also falls back to 20000 ms.
                        timeLimit = DEFAULT_TIME_LIMIT * 1000;
                        err.print( EYECATCHER + "Invalid timeout value: " + args[i] );
                        err.println( "; using default: "                  + timeLimit / 1000 + "s" );
                    } 
                }                
            }
                
            else if ( args[i].equals( "-i" ) )
            {
                i++;
                if ( i < args.length )
                {
                    try { 
                        // Unlike the timeout, the poll interval is taken directly as milliseconds,
                        // with no unit conversion.
                        pollInterval = Integer.parseInt( args[i], 10 );
                        // Only a lower bound applies: -i 10 is under 50 and becomes 500, while -i
                        // 100 is kept as 100 and any larger value is accepted.
                        if ( pollInterval < MINIMUM_POLL_INTERVAL )
                        {
                            pollInterval = DEFAULT_POLL_INTERVAL;
                            err.print( EYECATCHER + "Inefficient poll interval value: " + args[i] );
                            err.println( "; using default: "                             + pollInterval );
                        } 
                    }
                    catch ( NumberFormatException nfe )
                    {
                        pollInterval = DEFAULT_POLL_INTERVAL;
                        err.print( EYECATCHER + "Invalid poll interval value: " + args[i] );
                        err.println( "; using default: "                        + pollInterval );
                    }                    
                }
            }

            else if ( args[i].equals( "-n" ) )
            {
                i++;
                if ( i < args.length )
                {
                    try
                    {
                        // Accepted range is 1 to MAXIMUM_NUMBER_OF_THREADS inclusive; anything
                        // outside is reset to the default instead of being clamped, so -n 0 and -n
                        // 50 both give 20 while -n 40 stays 40.
                        numOfThreads = Integer.parseInt( args[i], 10 );
                        if ( numOfThreads < 1)
                        {
                            numOfThreads = DEFAULT_NUMBER_OF_THREADS;
                            err.print( EYECATCHER + "Invalid number of threads: " + args[i] );
                            err.println( "; using default: "                      + numOfThreads );
                        } 
                        else if ( numOfThreads > MAXIMUM_NUMBER_OF_THREADS )
                        {
                            numOfThreads = DEFAULT_NUMBER_OF_THREADS;
                            err.print( EYECATCHER + "Inefficient number of threads: " + args[i] );
                            err.println( "; using default: "                          + numOfThreads );
                        }
                    }
                    catch ( NumberFormatException nfe )
                    {
                        numOfThreads = DEFAULT_NUMBER_OF_THREADS;
                        err.print( EYECATCHER + "Invalid number of threads: " + args[i] );
                        err.println( "; using default: "                      + numOfThreads );
                    }
                }
            }

            else if ( args[i].equals( "-x" ) )
            {
                i++;
                if ( i < args.length )
                {
                    try
                    {
                        // Same pattern as the thread count, with bounds 1 to
                        // MAXIMUM_NUMBER_OF_RETRIES: -x 10 is kept, while -x 0 and -x 11 both
                        // become 3.
                        maxNumberOfRetries = Integer.parseInt( args[i], 10 );
                        if ( maxNumberOfRetries < 1)
                        {
                            maxNumberOfRetries = DEFAULT_NUMBER_OF_RETRIES;
                            err.print( EYECATCHER + "Invalid number of retries: " + args[i] );
                            err.println( "; using default: "                      + maxNumberOfRetries );
                        } 
                        else if ( maxNumberOfRetries > MAXIMUM_NUMBER_OF_RETRIES )
                        {
                            maxNumberOfRetries = DEFAULT_NUMBER_OF_RETRIES;
                            err.print( EYECATCHER + "Inefficient number of retries: " + args[i] );
                            err.println( "; using default: "                          + maxNumberOfRetries );
                        }
                    }
                    catch ( NumberFormatException nfe )
                    {
                        maxNumberOfRetries = DEFAULT_NUMBER_OF_RETRIES;
                        err.print( EYECATCHER + "Invalid number of retries: " + args[i] );
                        err.println( "; using default: "                      + maxNumberOfRetries );
                    }                    
                }
            }
        }

        // need everything
        if ( memberIdFileName == null || propsFileName == null )
        {
            // Exit code 2 marks a missing required flag, separate from the codes used later for
            // properties, authentication and group failures.
            err.print( EYECATCHER + "Missing argument(s); try 'java " );
            err.print( "com.ibm.ed.tool.bluegroups.CWA2Bulk ?' " );
            err.println( "for more information." );
            System.exit( 2 );
        }
        
        // ---- read CWA2 properties from property file; exit on failure
        Properties props = new Properties();
        try {
            // try-with-resources closes the stream once load returns, even when load throws; that
            // IOException then reaches the outer catch and exits with code 3.
            try ( FileInputStream propsFile = new FileInputStream( propsFileName ) ) {
                props.load( propsFile );
            }
            
            // The three group properties are mandatory, and each is checked for two cases: an
            // absent key prints 'Unable to find' and a whitespace-only value prints 'Missing
            // value', both exiting with code 3.
            groupName = props.getProperty( "group.name" );
            if ( groupName == null )
            {
                err.println( EYECATCHER + "Unable to find property 'group.name'" );
                System.exit( 3 );
            }
            // Trimming is used only for this test; the stored value keeps any surrounding spaces.
            if ( groupName.trim().equals( "" ) )
            {
                err.println( EYECATCHER + "Missing value in property 'group.name'" );
                System.exit( 3 );
            }

            groupAdminId = props.getProperty( "group.admin.id" );
            if ( groupAdminId == null )
            {
                err.println( EYECATCHER + "Unable to find property 'group.admin.id'" );
                System.exit( 3 );
            }
            if ( groupAdminId.trim().equals( "" ) )
            {
                err.println( EYECATCHER + "Missing value in property 'group.admin.id'" );
                System.exit( 3 );
            }

            groupAdminPsw = props.getProperty( "group.admin.psw" );
            if ( groupAdminPsw == null )
            {
                err.println( EYECATCHER + "Unable to find property 'group.admin.psw'" );
                System.exit( 3 );
            }
            if ( groupAdminPsw.trim().equals( "" ) )
            {
                err.println( EYECATCHER + "Missing value in property 'group.admin.psw'" );
                System.exit( 3 );
            }

            // These two values are read before authentication because the credential check below
            // runs against them; the remaining directory settings are read only after the
            // credentials pass.
            bluePagesLdapUrl = props.getProperty( "bluepages.ldap.url", DEFAULT_BLUEPAGES_LDAP_URL );
            
            bluePagesSearchBase = props.getProperty( "bluepages.search.base", DEFAULT_BLUEPAGES_SEARCH_BASE );

            // Verify group admin credentials are correct
            try
            {
                // Only the search base goes into this parameter bag; the URL, ID and password are
                // passed as direct arguments.
                Properties parms = new Properties();
                parms.put( "com.ibm.ed.iip.cwa.ldap.search.base", bluePagesSearchBase );
                // Bad credentials surface as IIPCwaException, which prints its message and stack
                // trace to err and exits with code 4 before any group lookup is made.
                IIPUtilities.authenticate( bluePagesLdapUrl, groupAdminId, groupAdminPsw, parms );
            }
            // ---- invalid credentials 
            catch ( IIPCwaException ice )
            {
                err.println( EYECATCHER + "Authentication failed: " + ice.getMessage() );
                ice.printStackTrace( err );
                System.exit( 4 );
            }

            // Falls back to the mail attribute when the key is absent, so after this line
            // memberAttrId is no longer null.
            memberAttrId = props.getProperty( "member.attr.id", DEFAULT_MEMBER_ATTRID );

            blueGroupsLdapUrl = props.getProperty( "bluegroups.ldap.url", DEFAULT_BLUEGROUPS_LDAP_URL );
            
            // Numeric properties fall back to their default both when the key is absent, through
            // the getProperty default string, and when the value doesn't parse, as with
            // ldap.version=three.
            try { ldapVersion = Integer.parseInt( props.getProperty( "ldap.version", String.valueOf( DEFAULT_LDAP_VERSION ) ) ); }
            catch ( NumberFormatException nfe ) { ldapVersion = DEFAULT_LDAP_VERSION; }
            
            blueGroupsMemberListSearchBase = props.getProperty( "bluegroups.memberlist.search.base", DEFAULT_BLUEGROUPS_MEMBERLIST_SEARCH_BASE );
            
            blueGroupsMetadataSearchBase = props.getProperty( "bluegroups.metadata.search.base", DEFAULT_BLUEGROUPS_METADATA_SEARCH_BASE  );
            
            blueGroupsHttpsUri = props.getProperty( "bluegroups.https.uri", DEFAULT_BLUEGROUPS_HTTPS_URI );
            
            // A bluegroups.ldap.connection.timeout of abc therefore yields 6000, and a missing key
            // yields the same value.
            try { blueGroupsLdapConnectionTimeout = Integer.parseInt( props.getProperty( "bluegroups.ldap.connection.timeout", String.valueOf( DEFAULT_BLUEGROUPS_LDAP_CONNECTION_TIMEOUT ) ) ); }
            catch ( NumberFormatException nfe ) { blueGroupsLdapConnectionTimeout = DEFAULT_BLUEGROUPS_LDAP_CONNECTION_TIMEOUT; }
            
            try { blueGroupsLdapSearchTimeout = Integer.parseInt( props.getProperty( "bluegroups.ldap.search.timeout", String.valueOf( DEFAULT_BLUEGROUPS_LDAP_SEARCH_TIMEOUT ) ) ); }
            catch ( NumberFormatException nfe ) { blueGroupsLdapSearchTimeout = DEFAULT_BLUEGROUPS_LDAP_SEARCH_TIMEOUT; }

            // Only stored here; it is installed as a JVM system property just before the
            // dispatcher starts, after the summary has been printed.
            javaProtocolHandlerPkgs = props.getProperty( "java.protocol.handler.pkgs", DEFAULT_JAVA_PROTOCOL_HANDLER );
            
        } 
        catch ( IOException ioe ) 
        { 
            // Reached when the properties file is missing or unreadable, and also for IOExceptions
            // thrown by load.
            err.println( EYECATCHER + "Unable to read file '" + propsFileName + "'" );
            System.exit( 3 );
        }
        
        // ---- Double-check the group exists     
        cwa2 blueGroup = new cwa2( bluePagesLdapUrl,
                                       blueGroupsLdapUrl,
                                       ldapVersion,
                                       bluePagesSearchBase,
                                       blueGroupsMemberListSearchBase,
                                       blueGroupsMetadataSearchBase,
                                       blueGroupsHttpsUri );
    
        // Both timeouts, from the properties file or the defaults, are set before groupExist is
        // called, so the check runs with the configured values.
        blueGroup.setConnTimeOut( blueGroupsLdapConnectionTimeout );
        blueGroup.setSearchTimeOut( blueGroupsLdapSearchTimeout );

        // A group that isn't found ends the run with code 5 before the input file is opened.
        if ( !blueGroup.groupExist( groupName ) )
        {
            err.println( EYECATCHER + "Unable to find group '" + groupName + "'" );
            System.exit( 5 );
        }
        // This instance serves only the existence check and is released here.
        blueGroup = null; // don't need it anymore
        
        // ---- members better be there; exit on failure
        BufferedReader inputSource = null;
        try {
            // The input file is opened only after authentication and the group check succeed; the
            // reader is handed to the dispatcher and closed at the end of main.
            inputSource = new BufferedReader( new FileReader( memberIdFileName ) );
        } 
        catch ( IOException ioe ) 
        { 
            err.println( EYECATCHER + "Unable to read file '" + memberIdFileName + "'" );
            System.exit( 4 );
        }
        
        // optional
        PrintWriter outputSource = null;
        if ( outputFileName != null )
        {
            try {
                outputSource = new PrintWriter( new FileWriter( outputFileName ) );
            } 
            catch ( IOException ioe ) 
            { 
                // An output file that can't be created is not fatal: output switches to System.err
                // without a warning, and the summary shows STDERR as the output file.
                outputFileName = "STDERR";
                outputSource = new PrintWriter( System.err );
            }
        }
        else
        {
            // default is STDERR
            outputFileName = "STDERR";
            outputSource = new PrintWriter( System.err );
        }

        // The summary echoes the effective settings after all defaults and corrections, so it
        // shows what the run actually uses, for example 20000 ms when -t was too small.
        out.println();
        out.println( EYECATCHER + "Version: " + VERSION  );
        out.println( EYECATCHER );
        out.println( EYECATCHER + "Input member ID file: " + memberIdFileName );
        out.println( EYECATCHER + "Output member ID file: " + outputFileName );
        out.println( EYECATCHER + "CWA2 properties file: " + propsFileName    );
        
        if ( verbose )
        {
            // mask the admin password before printing the properties
            Properties shownProps = (Properties) props.clone();
            // Only the clone gets the masked value, so verbose output doesn't print the real
            // password while props itself stays unchanged.
            shownProps.setProperty( "group.admin.psw", "********" );
            out.println( EYECATCHER + shownProps );
            out.println( EYECATCHER + "Java Protocol Handler: " + javaProtocolHandlerPkgs );
        }

        out.println( EYECATCHER + "Group name: "        + groupName        );
        out.println( EYECATCHER + "Group admin: "       + groupAdminId     );
        // Any value other than ADD_MEMBERS prints as delete; parsing only ever stores one of the
        // two constants.
        out.println( EYECATCHER + "Request type: "      + (requestType == ADD_MEMBERS ? "add" : "delete" ) ); 
        out.println( EYECATCHER + "Member attribute ID: " + memberAttrId );
        // timeLimit is already in milliseconds here, so a run with -t 30 prints 30000 ms.
        out.println( EYECATCHER + "Request time out: "   + timeLimit        + " ms." );
        out.println( EYECATCHER + "Number of retries: " + maxNumberOfRetries   );
        out.println( EYECATCHER + "Number of threads: " + numOfThreads     );
        out.println( EYECATCHER + "Poll interval: "      + pollInterval     + " ms." );
        out.println( EYECATCHER );
        
        // ---- Set the java.protocol.handler.pkgs system property
        System.setProperty( "java.protocol.handler.pkgs", javaProtocolHandlerPkgs );

        // ---- Run the main service
        out.println( EYECATCHER + "Starting CWA2RequestDispatcher..");
        // et first holds the start time and is then reused for the elapsed whole seconds,
        // truncated by integer division: 2999 ms prints as 2.
        long et = System.currentTimeMillis();
        // The dispatcher receives only the reader and writer; every other setting is available
        // through the static getters below.
        CWA2RequestDispatcher cwa2Wt = new CWA2RequestDispatcher( inputSource, outputSource );
        cwa2Wt.start();
        try { // we'll stall here...
            // main blocks here until the dispatcher thread ends; an interrupt while waiting is
            // swallowed and the run is still reported as finished.
            cwa2Wt.join();
        }
        catch ( InterruptedException ie ) { }
        et = ( System.currentTimeMillis() - et ) / 1000;
        out.println( EYECATCHER + "CWA2RequestDispatcher success in " + et + " second(s)." );
        
        // Both files are closed only after the dispatcher thread has ended, so they stay open for
        // its whole run; when output is System.err, closing the PrintWriter also closes that
        // stream.
        try { inputSource.close(); } catch ( IOException ioe ) { }
        outputSource.close();
    }
    
    /**
     * Each getter is synchronized on the CWA2Bulk class lock and returns the current static value;
     * directory settings reflect the properties file once main has loaded it, and the defaults
     * before that.
     */
    protected synchronized static String getBluePagesUrl() { return( bluePagesLdapUrl ); }
    protected synchronized static String getBlueGroupsUrl() { return( blueGroupsLdapUrl ); }
    protected synchronized static int getLdapVersion() { return( ldapVersion ); }
    protected synchronized static String getBluePagesSearchBase() { return( bluePagesSearchBase ); }
    protected synchronized static String getBlueGroupsMemberListSearchBase() { return( blueGroupsMemberListSearchBase ); }
    protected synchronized static String getBlueGroupsMetadataSearchBase() { return( blueGroupsMetadataSearchBase ); }
    protected synchronized static String getBlueGroupsHttpsUri() { return( blueGroupsHttpsUri ); }
    protected synchronized static int getBlueGroupsLdapConnectionTimeout() { return( blueGroupsLdapConnectionTimeout ); }
    protected synchronized static int getBlueGroupsLdapSearchTimeout() { return( blueGroupsLdapSearchTimeout ); }

    /**
     * These four return null until main has read the properties file; the member attribute takes
     * its mail default only when main reads it.
     */
    protected synchronized static String getGroupName() { return( groupName ); }
    protected synchronized static String getGroupAdminId() { return( groupAdminId ); }
    protected synchronized static String getGroupAdminPassword() { return( groupAdminPsw ); }
    protected synchronized static String getMemberAttributeId() { return( memberAttrId ); }
    
    /**
     * Returns ADD_MEMBERS unless -r delete was given.
     */
    protected synchronized static int getRequestType() { return( requestType ); }
    /**
     * Returns milliseconds, not the seconds given with -t.
     */
    protected synchronized static long getTimeLimit() { return( timeLimit ); }
    
    protected synchronized static int getNumberOfThreads() { return( numOfThreads ); }
    /**
     * Returns milliseconds, taken as given with -i when it is at least MINIMUM_POLL_INTERVAL.
     */
    protected synchronized static long getPollInterval() { return( pollInterval ); }
    protected synchronized static int getMaxNumberOfRetries() { return( maxNumberOfRetries ); }
    
    /**
     * Directory connection settings start at the defaults, so they hold values even before main
     * reads the properties file.
     */
    private static String bluePagesLdapUrl               = DEFAULT_BLUEPAGES_LDAP_URL;
    private static String blueGroupsLdapUrl              = DEFAULT_BLUEGROUPS_LDAP_URL;
    private static int    ldapVersion                    = DEFAULT_LDAP_VERSION;
    private static String javaProtocolHandlerPkgs        = DEFAULT_JAVA_PROTOCOL_HANDLER;
    private static String bluePagesSearchBase            = DEFAULT_BLUEPAGES_SEARCH_BASE;
    private static String blueGroupsMemberListSearchBase = DEFAULT_BLUEGROUPS_MEMBERLIST_SEARCH_BASE;
    private static String blueGroupsMetadataSearchBase   = DEFAULT_BLUEGROUPS_METADATA_SEARCH_BASE;
    private static String blueGroupsHttpsUri             = DEFAULT_BLUEGROUPS_HTTPS_URI;
    private static int    blueGroupsLdapConnectionTimeout= DEFAULT_BLUEGROUPS_LDAP_CONNECTION_TIMEOUT;
    private static int    blueGroupsLdapSearchTimeout    = DEFAULT_BLUEGROUPS_LDAP_SEARCH_TIMEOUT;
    
    // ---- Group details
    private static String groupName                      = null;
    /**
     * Group details have no defaults and stay null until main assigns them; the first three must
     * be present in the properties file or the run exits with code 3.
     */
    private static String groupAdminId                   = null;
    private static String groupAdminPsw                  = null;
    private static String memberAttrId                   = null;
    
    /**
     * Run settings that command-line flags may replace; timeLimit is held in milliseconds, so its
     * starting value is 20000.
     */
    private static int    requestType                    = ADD_MEMBERS;
    private static long   timeLimit                      = DEFAULT_TIME_LIMIT * 1000; 
    private static int    numOfThreads                   = DEFAULT_NUMBER_OF_THREADS;
    private static long   pollInterval                   = DEFAULT_POLL_INTERVAL; 
    private static int    maxNumberOfRetries             = DEFAULT_NUMBER_OF_RETRIES;
}
