package com.ibm.ed.tool.lom;

import com.ibm.ed.util.lom.DefaultReplyQProcessor;
import com.ibm.ed.util.lom.IReplyQProcessor;
import com.ibm.swat.lom.LOMConstant;
import com.ibm.swat.lom.LOMException;
import com.ibm.swat.lom.LOMReply;
import com.ibm.swat.lom.LOMReplyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The <code>GetReplyQ</code> demonstrates how to use the LOMReplyManager to
 * retrieve messages from the LOM reply queue.
 * <p>
 * The program retrieves messages sequentially. Each message is processed by an
 * implementation of the interface IReplyQProcessor. The name of the
 * IReplyQProcessor implementation is read from the property:
 * <code>com.ibm.ed.lom.mq.reply.queue.processor</code> specified in the
 * properties file.
 * <p>
 * By default, the program retrieves a quantum of messages from the reply queue,
 * pauses 1000ms and then repeats getting another quantum of messages. When a
 * timeout (in seconds) is given, this continues until the time limit has
 * expired, at which time the program ceases attempting to read messages from
 * the queue. An example of command-line input to process messages for up to
 * 3 minutes follows:
 * <p>
 * <code>java com.ibm.ed.tool.lom.GetReplyQ -p lom.properties -t 180</code>,
 * <p>
 * A timeout of zero means a continuous run. The continuous running of GetReplyQ
 * can be stopped by simply killing the process or by entering a console command
 * (-c). Consult the help screen for the command:
 * <code>java com.ibm.ed.tool.lom.GetReplyQ -?</code>
 * <p>
 * Processing to completion is performed by setting the stop-on-end-of-message
 * (-s) argument as follows: <p>
 * <code>java com.ibm.ed.tool.lom.GetReplyQ -p lom.properties -s</code>,
 * <p>
 * As soon as no more messages remain in the queue, the program will terminate.
 * 
 * 
 * @see com.ibm.ed.util.lom.IReplyQProcessor
 */
public class GetReplyQ {

	protected GetReplyQ() {

	}

	/**
	 * An application should be prepared to handle abnormal terminations since
	 * retrieving and processing reply messages from the LOM Reply Queue is
	 * designed to be a continuous process.
	 * 
	 * Clears the sensitive LOM data held by the reply manager once it has
	 * been initialized.
	 */
	public void stop() {
		// lomClientInit turns true only after init() returns. A manager whose init failed, or was
		// never reached, is not asked to clear its data.
		if (lomReplyMgr != null && lomClientInit) {
			System.out.println(EC+"Clearing sensitive LoM data from memory..");
			lomReplyMgr.clearSensitiveData();
		}
	   
	}

	public static void main(String[] args) {
		GetReplyQ grq = new GetReplyQ();
		// The process exit status is the code returned by start(), one of those listed on that
		// method.
		int retCode = grq.start(args);
		System.exit(retCode);
	}

	/**
	 * Exit codes: 0 success, 1 help requested, 2 missing argument,
	 * 4 missing property, 5 I/O error, 6 LOM error, 7 interrupted.
	 * 
	 * @param args
	 * @return int
	 */
	@SuppressWarnings("boxing")
	private int start(String[] args) {

	    String propsFileName = null;
	    int argCnt = 0;
	    // From here on timeOut holds milliseconds. A value of 0 means there is no time limit.
	    long timeOut = DEFAULT_TIME_LIMIT;        // default 0
	    long pollInterval = DEFAULT_POLL_INTERVAL;// default 1000ms
	    boolean console = false;
	    boolean stopOnEoM = false;
	    
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-?")) {
				System.err.print("Usage: java com.ibm.ed.tool.lom.GetReplyQ ");
				System.err.print("[-?] -p PROPSFILE [-s | [[-t TIMEOUT] ");
				System.err.println("[-i INTERVAL]]] [-c] [-L]");
				return 1;
			}

			else if (args[i].equals("-c")) {
				argCnt++;
				console = true;
			} else if (args[i].equals("-s")) {
				argCnt++;
				stopOnEoM = true;
			} else if (args[i].equals("-p")) {
				argCnt++;
				// A flag given as the last argument has no value. It is counted, but the option
				// keeps its default, so '-p' alone still ends with code 2.
				if (++i < args.length) {
					propsFileName = args[i];
					argCnt++;
				}
			} else if (args[i].equals("-t")) {
				argCnt++;
				if (++i < args.length) {
					try {
						// The value is in seconds and becomes milliseconds, so '-t 180' gives
						// 180000. Parsing an int and multiplying in a long cannot overflow. A
						// negative or non-numeric value falls back to 0, a continuous run.
						timeOut = Integer.parseInt(args[i], 10);
						if (timeOut >= 0) {
							timeOut *= 1000;
						} else {
							timeOut = DEFAULT_TIME_LIMIT;
							System.err.print(EC+"Insufficient timeout value: ");
							System.err.print(args[i] + "; using default: ");
							System.err.println(timeOut+"ms");
						}
					} catch (NumberFormatException nfe) {
						timeOut = DEFAULT_TIME_LIMIT;
						System.err.print(EC+"Invalid timeout value: "+args[i]);
						System.err.println("; using default: "+timeOut+"ms");
					}
					argCnt++;
				}
			} else if (args[i].equals("-i")) {
				argCnt++;
				if (++i < args.length) {
					try {
						// The interval is taken in milliseconds as given. Anything under 500, or a
						// non-numeric value, becomes 1000.
						pollInterval = Integer.parseInt(args[i], 10);
						if (pollInterval < MINIMUM_POLL_INTERVAL) {
							pollInterval = DEFAULT_POLL_INTERVAL;
							System.err.print(EC+"Inefficient poll interval ");
							System.err.print("value: " + args[i] + "; using ");
							System.err.println("default: "+pollInterval);
						}
					} catch (NumberFormatException nfe) {
						pollInterval = DEFAULT_POLL_INTERVAL;
						System.err.print(EC+"Invalid poll interval value: ");
						System.err.println(args[i] +  "; using default: "+pollInterval);
					}
					argCnt++;
				}
			}
		}
		
		/* Verify the required arguments before further processing */
		if (propsFileName == null) {
			System.err.print(EC+"Missing argument(s); try java ");
			System.err.print("com.ibm.ed.tool.lom.GetReplyQ -?' ");
			System.err.println("for more information.");
			// Exit: Missing argument
			return 2;
		} 
		
		
		/*
		 * Dedicate an LOM-client connection to retrieving LOM replies from the
		 * reply queue.
		 */
		String lomMqHost = null; 
		int lomMqPort = 1414;
		String lomMqQueueMgr = null;
		String lomMqChannel = null;
		String lomMqQueueName = null;
		boolean lomMqGwaSecurityExit = false;
		String lomServerCertLdapHost = null;
		String lomServerCertLdapSearchBase = null;
		String lomServerCertLdapSearchFilter = null; 
		boolean lomServerCertLdapSsl = false;
		String lomClientApplicationDn = null;
		String lomClientKeystore = null; 
		String lomClientKeystorePassword = null; 
		String lomClientKeystoreType = "CMS"; 
		int retCode = 0;
		
		// The elapsed time includes reading the properties and initializing the manager.
		long et = System.currentTimeMillis();
		
		try {

			Properties props = new Properties();
			// A missing or unreadable file raises an IOException and gives exit code 5. The
			// finally block still runs.
			try (FileInputStream propsFile = new FileInputStream(propsFileName)) {
				props.load(propsFile);
			}

			// Required properties are checked in this order. The first missing one ends the run
			// with code 4. The finally block runs for these returns too, while the manager and
			// processor are still null.
			if ((lomClientKeystore = props
					.getProperty("com.ibm.ed.lom.client.keystore")) == null) {
				System.err.println(EC+"Unable to find property " +
					"'com.ibm.ed.lom.client.keystore'");
				// Exit: Missing property
				return 4;
			}
			
			if ((lomClientKeystorePassword = props
					.getProperty("com.ibm.ed.lom.client.keystore.password")) == null) {
				System.err.println(EC+"Unable to find property " +
						"'com.ibm.ed.lom.client.keystore.password'");
				// Exit: Missing property
				return 4;
			}
			
			if ((lomClientApplicationDn = props
					.getProperty("com.ibm.ed.lom.client.application.dn")) == null) {
				System.err.println(EC+"Unable to find property " +
						"'com.ibm.ed.lom.client.application.dn'");
				// Exit: Missing property
				return 4;
			}
			
			if ((lomMqHost = props.getProperty("com.ibm.ed.lom.mq.host")) == null) {
				System.err.println(EC+"Unable to find property " +
						"'com.ibm.ed.lom.mq.host'");
				// Exit: Missing property
				return 4;
			}
			
			if ((lomMqQueueName = props
					.getProperty("com.ibm.ed.lom.mq.reply.queue")) == null) {
				System.err.println(EC+"Unable to find property " +
						"'com.ibm.ed.lom.mq.reply.queue'");
				// Exit: Missing property
				return 4;
			}
			
			/* Begin reading the optional properties when available */
			lomClientKeystoreType = props.getProperty(
					"com.ibm.ed.lom.client.keystore.type",
					"CMS");
			
			lomMqQueueMgr = props.getProperty("com.ibm.ed.lom.mq.queue.manager",
					LOMConstant.DEFAULT_MQ_QUEUE_MANAGER);
			
			lomMqChannel = props.getProperty("com.ibm.ed.lom.mq.channel",
					LOMConstant.DEFAULT_MQ_CHANNEL);

			lomServerCertLdapHost = props.getProperty("com.ibm.ed.lom.server.cert.ldap.host",
					"directory.example");

			lomServerCertLdapSearchBase = props.getProperty("com.ibm.ed.lom.server.cert.ldap.search.base",
					"ou=directory,o=example");

			lomServerCertLdapSearchFilter = props.getProperty("com.ibm.ed.lom.server.cert.ldap.search.filter",
					"cn=lom_server");

			String prop = props.getProperty("com.ibm.ed.lom.mq.port");
			// A missing or non-numeric port falls back to 1414.
			if ( prop == null ) lomMqPort = 1414;
			else {
				try { lomMqPort = Integer.parseInt( prop , 10);	}
				catch (NumberFormatException nfe) { lomMqPort = 1414; }
			}

			prop = props.getProperty("com.ibm.ed.lom.mq.gwa.security.exit");
			// Only "true", in any letter case, sets the flag. Any other value leaves it false.
			lomMqGwaSecurityExit = prop == null 
			? false 
			: prop.equalsIgnoreCase("true");
			
			prop = props.getProperty("com.ibm.ed.lom.server.cert.ldap.ssl");
			lomServerCertLdapSsl = prop == null 
			? false
			: prop.equalsIgnoreCase("true");

			/*
			 * Display the connectivity parameters that are in effect
			 */
			System.out.println("# LOM Parameters:\n");
			System.out.println("#   MQ Server ...................................... "+lomMqHost);
			System.out.println("#   MQ Port Number ................................. "+lomMqPort);
			System.out.println("#   MQ Queue Manager ............................... "+lomMqQueueMgr);
			System.out.println("#   MQ Queue Name .................................. "+lomMqQueueName);
			System.out.println("#   MQ Channel ..................................... "+lomMqChannel);
			System.out.println("#   MQ GWA Security Exit ........................... "+lomMqGwaSecurityExit);
			System.out.println("#   LOM Client Application DN ...................... "+lomClientApplicationDn);
			System.out.println("#   LOM Client Keystore File ....................... "+lomClientKeystore);
			System.out.println("#   LOM Client Keystore Type ....................... "+lomClientKeystoreType);
			System.out.println("#   LOM Server Certificate LDAP Server ............. "+lomServerCertLdapHost);
			System.out.println("#   LOM Server Certificate LDAP Search Base ........ "+lomServerCertLdapSearchBase);
			System.out.println("#   LOM Server Certificate LDAP Search Filter ...... "+lomServerCertLdapSearchFilter);
			System.out.println("#   LOM Server Certificate LDAP SSL ................ "+lomServerCertLdapSsl);
			
			// With -s the loop stops at the first empty poll, so the timeout and interval never
			// apply and are not listed.
			if ( stopOnEoM ) {
				System.out.println("#   Stop on End-of-Message .. "+stopOnEoM);
			}
			else {
			    System.out.println("#   Timeout ........................................ "+timeOut+" ms");
				System.out.println("#   Sleep interval ................................. "+pollInterval+" ms");
			}            
			System.out.println();
			
			/*
			 * Configure and initialize the LOMReplyManager for this client's
			 * reply queue.
			 */
			lomReplyMgr = new LOMReplyManager();
			
			lomReplyMgr.setMQQManager( lomMqQueueMgr );
			lomReplyMgr.setMQQName( lomMqQueueName );
			lomReplyMgr.setMQChannel( lomMqChannel );
			lomReplyMgr.setMQHostName( lomMqHost );
			lomReplyMgr.setMQPort( lomMqPort );
			lomReplyMgr.setUseGWASecurityExit( lomMqGwaSecurityExit );

			// The manager's parameter map uses its own key names, which differ from the
			// property-file keys, e.g. 'key.store' against 'keystore'.
			Map<String, Object> lomParms = new HashMap< String , Object >();
			lomParms.put( "com.ibm.ed.lom.server.certificate.ldap.host", lomServerCertLdapHost );
			lomParms.put( "com.ibm.ed.lom.client.dn", lomClientApplicationDn );
			lomParms.put( "com.ibm.ed.lom.client.key.store.file", lomClientKeystore );
			lomParms.put( "com.ibm.ed.lom.client.key.store.password", lomClientKeystorePassword );
			lomParms.put( "com.ibm.ed.lom.client.key.store.type", lomClientKeystoreType );
			lomParms.put( "com.ibm.ed.lom.server.certificate.ldap.search.base", lomServerCertLdapSearchBase );
			lomParms.put( "com.ibm.ed.lom.server.certificate.ldap.search.filter", lomServerCertLdapSearchFilter );
			// The SSL flag is passed as the string "true" or "false", not as a Boolean.
			lomParms.put( "com.ibm.ed.lom.server.certificate.ldap.ssl.connection", 
					(lomServerCertLdapSsl) ? "true" : "false" );
			
			lomReplyMgr.init( lomParms );
			lomClientInit = true;

			/*
			 * For each reply (aka message), the program delegates the
			 * processing to a class implementing IReplyQProcessor. A
			 * class name is read from the property file by the property key:
			 * 'com.ibm.ed.lom.mq.reply.queue.processor'
			 */
			String replyQProcessorClass =  props.getProperty("com.ibm.ed.lom.mq.reply.queue.processor");
			
			// A missing property selects the default quietly. A blank value selects it with an
			// error message. A class that cannot be found, accessed or instantiated also falls
			// back to the default.
			if ( replyQProcessorClass == null ) {
				replyQProcessor = DEFAULT_PROCESSOR;
			    System.out.println(EC+"No reply queue processor specified; using default..");
			}
			else if (replyQProcessorClass.trim().length() > 0) {

				try {
					
					// newInstance() needs an accessible no-argument constructor.
					Class< ? > rqp = Class.forName( replyQProcessorClass );
					replyQProcessor = (IReplyQProcessor) rqp.newInstance();
					System.out.println(EC+"Using reply queue processor '"+replyQProcessorClass+"'..");
					
				} catch (ClassNotFoundException cnfe) {
				    System.err.println(EC+
				    		"Unable to find class '"+replyQProcessorClass+"'; " +
				    		"using default..");
				    replyQProcessor = null;
				} catch (IllegalAccessException iae) {
				    System.err.println(EC+
				    		"Unable to access class '"+replyQProcessorClass+"'; " +
				    		"using default..");
				    replyQProcessor = null;
				} catch (InstantiationException ie) {
				    System.err.println(EC+
				    		"Unable to instantiate class '"+replyQProcessorClass+"'; " +
				    		"using default..");
				    replyQProcessor = null;
				}
				
				if (replyQProcessor == null) {
					replyQProcessor = DEFAULT_PROCESSOR; } }
			
			else {
			    System.err.println(EC+
			    		"Unable to load empty reply queue processor; " +
			    		"using default processor..");
			    replyQProcessor = DEFAULT_PROCESSOR;
			}
			
			/*
			 * Prepare the extended parameters that are passed to the
			 * reply-queue processor.
			 */
			String[] parms = new String[args.length - argCnt];
			if (args.length > argCnt)
				System.arraycopy(args, argCnt, parms, 0, args.length - argCnt);

			Map< String , Object > qProcProps = new HashMap< String , Object >();
			qProcProps.put( "com.ibm.ed.lom.reply.queue.processor.parms" , parms );
			replyQProcessor.setParameters( qProcProps );

			boolean flipFlop = true;
			
			/**
			 * Enter the loop to read messages from the reply queue.
			 */
            System.out.println(EC+"Waiting for messages in the reply queue '"+
			        lomMqQueueName+"'..");

			if (timeOut == 0) {
				if ( console ) {
					// The console listener starts only in a continuous run with -c. With a time
					// limit the loop ends on its own.
					KbdListener kl = new KbdListener(EC, this, replyQProcessor);
					kl.start();
				}
				else { 
				    System.out.println(EC+
				    		"Continuous run; the process may not be " +
				    		"interrupted from console");
				}
			}
			
			// time marks the last activity and is reset after each message, so the limit measures
			// idle time, not total run time. With '-t 180' the run stops after about 180 s without
			// a message.
			long time = System.currentTimeMillis();

			while (true) {
				// Get (and Decrypt) an LOM-reply message from the reply queue
				if ((lomReply = lomReplyMgr.getNextReply()) != null ) {
				    System.out.println(EC+
				    		"Retrieved a message from the reply queue..");
				    
					// The reply is decrypted before the processor sees it.
					lomReplyMgr.decryptReply( lomReply );
					replyQProcessor.process( lomReply );
					// reset time limit
					time = System.currentTimeMillis();
					
				} else {

					if ( stopOnEoM ) {
                        System.out.println(EC+"No more messages in the queue; stopping..");
						break;
					}
					
					// Empty polls alternate. One sleeps for pollInterval, the next checks the time
					// limit without sleeping. The sleep is skipped when pollInterval exceeds a
					// time limit; a continuous run (timeOut 0) always sleeps.
					if (flipFlop) {
						if (timeOut == 0 || pollInterval <= timeOut) {
							Thread.sleep(pollInterval);
						}
						flipFlop = false;
					} else {
						// A timeOut of 0 never expires. The loop then ends only on -s, an
						// exception, or the console 'quit'.
						if (System.currentTimeMillis() - time > timeOut
								&& timeOut != 0) {
						    System.out.println(EC+"Time limit of "+timeOut+ "ms " +
						    		"exceeded; exiting..");
							break;
						}
						flipFlop = true;
					}
				}
			}

		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
			retCode = 5;
		} catch (LOMException le) {
			le.printStackTrace(System.err);
			retCode = 6;
		} catch (InterruptedException ie) {
			ie.printStackTrace(System.err);
			retCode = 7;
		} finally {
			// This runs on every path out of the try, including the early returns. The manager's
			// data is cleared before the processor is stopped.
			this.stop();
			if ( replyQProcessor != null ) {
				replyQProcessor.stop();
			}
		} // endfinally

        et = System.currentTimeMillis() - et;

		// Integer division truncates, so 119999 ms prints as 1 min.
		System.out.println("\n"+EC+"Elapsed time= "+(et / 60000)+" min.");
		
		return retCode;

	} // start
	
	/**
	 * Prefix for every console line this tool writes.
	 */
	private static final String EC = "# GetReplyQ: ";

	private static final long DEFAULT_TIME_LIMIT = 0; // 0 continuous run

	private static final long DEFAULT_POLL_INTERVAL = 1000; // 1000ms quantum

	private static final long MINIMUM_POLL_INTERVAL = 500; // 500ms quantum

	private boolean lomClientInit = false;
	
	/**
	 * The LOMReplyManager initializes a client-dedicated LOM connection to
	 * receive LOM replies from the reply queue.
	 */
	private LOMReplyManager lomReplyMgr = null;
	
	/**
	 * The last reply retrieved from the LOM reply queue.
	 */
	private LOMReply lomReply = null;

	/**
	 * IReplyQProcessor implementations provide the means to instate a
	 * processor that differs from the default processor: DefaultReplyQProcessor.
	 */
	private IReplyQProcessor replyQProcessor = null;

	/** Default Reply Queue processor */
	private final IReplyQProcessor DEFAULT_PROCESSOR = 
		new DefaultReplyQProcessor();
}
