package com.ibm.ed.util;

/**
 * Defines the names of the configuration properties used by the LDAP authentication utilities.
 */
public class EDConstants {

	/** The IIP_CWA_DEBUG constant */
	public static final String IIP_CWA_DEBUG = "com.ibm.ed.iip.cwa.debug";

	/** The IIP_CWA_DEBUG_SHOW_PASSWORD constant */
	public static final String IIP_CWA_DEBUG_SHOW_PASSWORD = "com.ibm.ed.iip.cwa.debug.show.password";

	/** The IIP_CWA_FORCE_SECURE_LDAP_SEARCH constant */
	public static final String IIP_CWA_FORCE_SECURE_LDAP_SEARCH = "com.ibm.ed.iip.cwa.force.secure.ldap.search";

	/** The IIP_CWA_JNDI_CONTEXT_FACTORY constant */
	public static final String IIP_CWA_JNDI_CONTEXT_FACTORY = "com.ibm.ed.iip.cwa.jndi.context.factory";

	/** The IIP_CWA_JNDI_DEREF_ALIASES constant */
	public static final String IIP_CWA_JNDI_DEREF_ALIASES = "com.ibm.ed.iip.cwa.jndi.deref.aliases";

	/** The IIP_CWA_JNDI_LDAP_CONNECTION_TIMEOUT constant */
	public static final String IIP_CWA_JNDI_LDAP_CONNECTION_TIMEOUT = "com.ibm.ed.iip.cwa.jndi.ldap.connection.timeout";

	/** The IIP_CWA_JNDI_SECURITY_AUTH_METHOD constant */
	public static final String IIP_CWA_JNDI_SECURITY_AUTH_METHOD = "com.ibm.ed.iip.cwa.jndi.security.auth.method";

	/** The IIP_CWA_JNDI_SECURITY_PROTOCOL constant */
	public static final String IIP_CWA_JNDI_SECURITY_PROTOCOL = "com.ibm.ed.iip.cwa.jndi.security.protocol";

	/** The IIP_CWA_JNDI_SECURE_SOCKET_FACTORY constant */
	public static final String IIP_CWA_JNDI_SECURE_SOCKET_FACTORY = "com.ibm.ed.iip.cwa.jndi.secure.socket.factory";

	/** The IIP_CWA_LDAP_SEARCH_BASE constant */
	public static final String IIP_CWA_LDAP_SEARCH_BASE = "com.ibm.ed.iip.cwa.ldap.search.base";

	/** The IIP_CWA_LDAP_SEARCH_RETURN_ATTRIBUTES constant */
	public static final String IIP_CWA_LDAP_SEARCH_RETURN_ATTRIBUTES = "com.ibm.ed.iip.cwa.ldap.search.return.attributes";

	/** The LDAP_PORT constant */
	public static final String LDAP_PORT = "com.ibm.ed.ldap.port";

	/** The LDAP_SSL_PORT constant */
	public static final String LDAP_SSL_PORT = "com.ibm.ed.ldap.ssl.port";
}
