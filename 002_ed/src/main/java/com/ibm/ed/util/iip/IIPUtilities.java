package com.ibm.ed.util.iip;

import com.ibm.ed.util.DirectoryEntry;
import com.ibm.ed.util.EDConstants;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Provides LDAP authentication utilities.
 * 
 */
public class IIPUtilities {
	// Constants
	private static final String DEBUG_PFX = "[debug] com.ibm.ed.iip.util.IIPUtilities: ";

	// Default LDAP configuration parameters
	private static final String DEFAULT_LDAP_SEARCH_BASE = "ou=bluepages,o=ibm.com";
	private static final String DEFAULT_LDAP_SEARCH_ATTRIBUTE = "mail";
	private static final String DEFAULT_LDAP_DIRECTORY_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	private static final String DEFAULT_LDAP_SECURITY_PROTOCOL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	private static final String DEFAULT_LDAP_DEREF_ALIASES = "never";
	private static final String DEFAULT_LDAP_AUTH_METHOD = "simple";
	private static final String DEFAULT_LDAP_SECURITY_PROTOCOL = "ssl";
	/**
	 * Milliseconds for com.sun.jndi.ldap.connect.timeout, so 6000 allows six seconds to open the
	 * connection.
	 */
	private static final String DEFAULT_LDAP_CONNECTION_TIMEOUT = "6000";
	/**
	 * "1.1" asks the server for no attributes, so by default the entry carries only its DN and an
	 * empty attribute set.
	 */
	private static final String DEFAULT_LDAP_SEARCH_RETURN_ATTRIBUTES = "1.1";
	private static final String DEFAULT_LDAP_PORT = "389";
	private static final String DEFAULT_LDAP_SSL_PORT = "636";

	// JNDI configuration parameters
	private static final String PROPS_JNDI_DEREF_ALIASES = "java.naming.ldap.derefAliases";
	/**
	 * Read by the JDK's com.sun.jndi.ldap provider; other context factories may ignore it.
	 */
	private static final String PROPS_JNDI_CONNECTION_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
	private static final String PROPS_JNDI_SECURE_SOCKET_FACTORY = "java.naming.ldap.factory.socket";

	// Error and exception messages
	private static final String MSG_NO_SERVER = "No directory server specified";
	private static final String MSG_NO_ATTRID = "Missing search attribute ID";
	private static final String MSG_NO_ATTRVAL = "Missing search attribute value";
	private static final String MSG_NO_PASSWORD = "Missing password";
	private static final String MSG_DN_FETCH_ERROR = "Unable to fetch DN: ";
	private static final String MSG_NO_MATCH = "Unable to find matching entry: ";
	private static final String MSG_MULTIPLE_ENTRY = "Multiple entries found";
	private static final String MSG_LDAP_ERROR = "Unexpected LDAP error occurred";
	private static final String MSG_AUTH_ERROR = "Unable to authenticate: invalid credentials";
	private static final String MSG_AUTH_SUPPORT_ERROR = "Unable to authenticate: password expired/revoked or authentication not supported";

	/**
	 * Determines if a user can be authenticated using the default configuration.
	 * 
	 * The current implementation of IIPUtilities.authenticate uses an anonymous lookup to find the user's DN and
	 * tries to re-bind using the user's DN and password combination (e.g. simple authentication).
	 * 
	 * This method assumes that the LDAP server has anonymously bindable capabilities and is accessed using the mail
	 * attribute (e.g. the corporate e-mail address).
	 * 
	 * @param server The LDAP server.
	 * @param ID The user's mail attribute.
	 * @param password The user's password, which is used to determine if the user's identity can be authenticated.
	 *            This method uses this parameter to re-bind to the directory using a secure channel (i.e. using the
	 *            SSL protocol).
	 * @return The directory entry of the authenticated user.
	 * @exception IIPCwaException is thrown if an error occurs.
	 * @throws IIPCwaException
	 * @see #authenticate(String server, javax.naming.directory.Attribute searchAttr, String password, Properties
	 *      properties)
	 */
	public static DirectoryEntry authenticate(String server, String ID, String password) throws IIPCwaException {
		// Authenticate the user using the mail attribute, and return the result
		return authenticate(server, new BasicAttribute(DEFAULT_LDAP_SEARCH_ATTRIBUTE, ID), password, null);
	}

	/**
	 * Determines if a user can be authenticated using a provided LDAP configuration.
	 * 
	 * The current implementation of IIPUtilities.authenticate uses an anonymous lookup to find the user's DN and
	 * tries to re-bind using the user's DN and password combination (e.g. simple authentication).
	 * 
	 * This method assumes that the LDAP server has anonymously bindable capabilities and is accessed using the mail
	 * attribute (e.g. the corporate e-mail address).
	 * 
	 * This method handles multiple externalized parameter properties.
	 * 
	 * @param server The LDAP server.
	 * @param ID The user's mail attribute.
	 * @param password The user's password, which is used to determine if the user's identity can be authenticated.
	 *            This method uses this parameter to re-bind to the directory using a secure channel (i.e. using the
	 *            SSL protocol).
	 * @param parms The property map. Possible values are:
	 * 
	 * <li> com.ibm.ed.iip.cwa.debug </li>
	 * <li> com.ibm.ed.iip.cwa.debug.show.password </li>
	 * <li> com.ibm.ed.iip.cwa.force.secure.ldap.search </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.context.factory </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.deref.aliases </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.ldap.connection.timeout </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.security.auth.method </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.security.protocol </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.secure.socket.factory </li>
	 * <li> com.ibm.ed.iip.cwa.ldap.search.base </li>
	 * <li> com.ibm.ed.iip.cwa.ldap.search.return.attributes </li>
	 * <li> com.ibm.ed.ldap.port </li>
	 * <li> com.ibm.ed.ldap.ssl.port </li>
	 * 
	 * @return The directory entry of the authenticated user.
	 * @exception IIPCwaException is thrown if an error occurs.
	 * @throws IIPCwaException
	 * @see #authenticate(String server, javax.naming.directory.Attribute searchAttr, String password, Properties
	 *      properties)
	 */
	public static DirectoryEntry authenticate(String server, String ID, String password, Properties parms)
			throws IIPCwaException {
		// Authenticate the user using the mail attribute, and return the result
		return authenticate(server, new BasicAttribute(DEFAULT_LDAP_SEARCH_ATTRIBUTE, ID), password, parms);
	}

	/**
	 * Determines if a user can be authenticated using a provided LDAP configuration.
	 * 
	 * The current implementation of IIPUtilities.authenticate uses an anonymous lookup to find the user's DN and
	 * tries to re-bind using the user's DN and password combination (e.g. simple authentication).
	 * 
	 * This method assumes that the LDAP server has anonymously bindable capabilities and is accessed using the mail
	 * attribute (e.g. the corporate e-mail address).
	 * 
	 * This method handles multiple externalized parameter properties.
	 * 
	 * @param server The LDAP server.
	 * @param searchAttr The user's search attribute. Note: the attribute may have multiple values, but only the first
	 *            value will be used.
	 * @param password The user's password, which is used to determine if the user's identity can be authenticated.
	 *            This method uses this parameter to re-bind to the directory using a secure channel (i.e. using the
	 *            SSL protocol).
	 * @param parms The property map. Possible values are:
	 * 
	 * <li> com.ibm.ed.iip.cwa.debug </li>
	 * <li> com.ibm.ed.iip.cwa.debug.show.password </li>
	 * <li> com.ibm.ed.iip.cwa.force.secure.ldap.search </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.context.factory </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.deref.aliases </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.ldap.connection.timeout </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.security.auth.method </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.security.protocol </li>
	 * <li> com.ibm.ed.iip.cwa.jndi.secure.socket.factory </li>
	 * <li> com.ibm.ed.iip.cwa.ldap.search.base </li>
	 * <li> com.ibm.ed.iip.cwa.ldap.search.return.attributes </li>
	 * <li> com.ibm.ed.ldap.port </li>
	 * <li> com.ibm.ed.ldap.ssl.port </li>
	 * 
	 * @return The directory entry of the authenticated user.
	 * @exception IIPCwaException is thrown if an error occurs.
	 * @throws IIPCwaException
	 * 
	 * @see IIPCwaException
	 * @see EDConstants
	 * @see #getParameter
	 */
	public static DirectoryEntry authenticate(String server, Attribute searchAttr, String password, Properties parms)
			throws IIPCwaException {
		// Make sure the parameters are valid
		if ((server == null) || (server.trim().equals("")))
			throw new IIPCwaException(MSG_NO_SERVER);
		// An attribute with no values is refused before get(0) is tried.
		if ((searchAttr == null) || (searchAttr.size() == 0))
			throw new IIPCwaException(MSG_NO_ATTRID);
		String searchAttrId = searchAttr.getID();
		if ((searchAttrId == null) || (searchAttrId.trim().equals("")))
			throw new IIPCwaException(MSG_NO_ATTRID);
		String searchAttrValue = null;
		try {
			// Only the first value is used, and it must be a String. A failing get(0) is reported
			// as a missing value.
			searchAttrValue = (String) searchAttr.get(0);
		} catch (NamingException ne) {
			throw new IIPCwaException(MSG_NO_ATTRVAL, ne);
		}
		if ((searchAttrValue == null) || (searchAttrValue.trim().equals("")))
			throw new IIPCwaException(MSG_NO_ATTRVAL);
		// The password is checked untrimmed, so spaces count, but empty is refused: a simple bind
		// with an empty password is an unauthenticated bind, which a server may accept without
		// checking anything.
		if ((password == null) || (password.equals("")))
			throw new IIPCwaException(MSG_NO_PASSWORD);

		// Determine debugging options
		boolean debug = getParameter(parms, EDConstants.IIP_CWA_DEBUG, "false").equalsIgnoreCase("true");
		// Both flags accept "true" in any case; anything else means false. show.password has an
		// effect only when debug is also true.
		boolean showPassword = getParameter(parms, EDConstants.IIP_CWA_DEBUG_SHOW_PASSWORD, "false")
				.equalsIgnoreCase("true");

		// Determine if a secure search should be conducted
		boolean isSecureSearch = getParameter(parms, EDConstants.IIP_CWA_FORCE_SECURE_LDAP_SEARCH, "false")
				.equalsIgnoreCase("true");
		if (debug) {
			System.err.println(DEBUG_PFX + "VERSION=2.3.2.2");
			System.err.println(DEBUG_PFX + "IIP_CWA_FORCE_SECURE_LDAP_SEARCH=" + isSecureSearch);
		}
		// Determine the search attribute ID
		if (debug)
			System.err.println(DEBUG_PFX + "SEARCH_ATTRID=" + searchAttrId);

		// Determine the search base
		String searchBase = getParameter(parms, EDConstants.IIP_CWA_LDAP_SEARCH_BASE, DEFAULT_LDAP_SEARCH_BASE);
		// Only the search base falls back to its default when blank; other parameters are used as
		// given.
		if ((searchBase == null) || (searchBase.trim().equals("")))
			searchBase = DEFAULT_LDAP_SEARCH_BASE;
		if (debug)
			System.err.println(DEBUG_PFX + "SEARCH_BASE=" + searchBase);

		// Determine the port to use
		String ldapPort = getParameter(parms, EDConstants.LDAP_PORT, DEFAULT_LDAP_PORT);
		String ldapSslPort = getParameter(parms, EDConstants.LDAP_SSL_PORT, DEFAULT_LDAP_SSL_PORT);
		if (debug) {
			System.err.println(DEBUG_PFX + "LDAP_PORT=" + ldapPort);
			System.err.println(DEBUG_PFX + "LDAP_SSL_PORT=" + ldapSslPort);
		}
		// Build the URL for the LDAP server
		String sslServer = server;
		if (server.startsWith("ldap://"))
			server = server.substring(7);
		else if (server.startsWith("ldaps://"))
			server = server.substring(8);
		int cPos = 0;
		if ((cPos = server.indexOf(":")) != -1)
			server = server.substring(0, cPos);
		server = "ldap://" + server;
		sslServer = server + ":" + ldapSslPort;
		server = server + ":" + ldapPort;
		if (debug) {
			System.err.println(DEBUG_PFX + "LDAP_URL=" + server);
			System.err.println(DEBUG_PFX + "LDAP_SSL_URL=" + sslServer);
		}
		// Define the JNDI properties for the search
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, getParameter(parms, EDConstants.IIP_CWA_JNDI_CONTEXT_FACTORY,
				DEFAULT_LDAP_DIRECTORY_CONTEXT_FACTORY));
		// If a secure search is specified, switch to the LDAP-SSL port and specify an SSLSocketFactory
		if (isSecureSearch) {
			// A secure search uses the SSL port for the anonymous search as well as for the bind.
			props.put(Context.PROVIDER_URL, sslServer);
			props.put(Context.SECURITY_PROTOCOL, getParameter(parms, EDConstants.IIP_CWA_JNDI_SECURITY_PROTOCOL,
					DEFAULT_LDAP_SECURITY_PROTOCOL));
			props.setProperty(PROPS_JNDI_SECURE_SOCKET_FACTORY, getParameter(parms,
					EDConstants.IIP_CWA_JNDI_SECURE_SOCKET_FACTORY, DEFAULT_LDAP_SECURITY_PROTOCOL_FACTORY));
		} else {
			props.put(Context.PROVIDER_URL, server);
		}
		props.put(PROPS_JNDI_DEREF_ALIASES,
				getParameter(parms, EDConstants.IIP_CWA_JNDI_DEREF_ALIASES, DEFAULT_LDAP_DEREF_ALIASES));
		props.setProperty(PROPS_JNDI_CONNECTION_TIMEOUT, getParameter(parms,
				EDConstants.IIP_CWA_JNDI_LDAP_CONNECTION_TIMEOUT, DEFAULT_LDAP_CONNECTION_TIMEOUT));
		if (debug)
			System.err.println(DEBUG_PFX + "JNDI_PROPERTIES_FOR_SEARCH=" + props);

		// Get the user's information.
		LdapContext ctx = null;
		NamingEnumeration<SearchResult> results = null;
		DirectoryEntry de = null;
		long connTime = -1L, srchTime = -1L;
		try {
			// Create the JNDI search context
			if (debug)
				System.err.println(DEBUG_PFX + "Creating JNDI context..");
			connTime = System.currentTimeMillis();
			ctx = new InitialLdapContext(props, null);
			connTime = System.currentTimeMillis() - connTime;

			// Get the return attribute list
			String[] attrIds = getParameter(parms, EDConstants.IIP_CWA_LDAP_SEARCH_RETURN_ATTRIBUTES,
					DEFAULT_LDAP_SEARCH_RETURN_ATTRIBUTES).split(" ");

			// Define the search
			String searchFilter = "(" + searchAttrId + "=" + escapeFilterValue(searchAttrValue) + ")";
			if (debug)
				System.err.println(DEBUG_PFX + "LDAP_FILTER=" + searchFilter);
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			constraints.setReturningAttributes(attrIds);
			// One entry at most, so that a second match is reported as an error rather than
			// silently chosen; see the hasMore call after next().
			constraints.setCountLimit(1);

			// Perform the search
			if (debug)
				System.err.println(DEBUG_PFX + "Searching directory..");
			srchTime = System.currentTimeMillis();
			results = ctx.search(searchBase, searchFilter, constraints);
			srchTime = System.currentTimeMillis() - srchTime;
			if (debug)
				System.err.println(DEBUG_PFX + "Search completed.");
			// No match ends in a NameNotFoundException wrapped in IIPCwaException, never in a null
			// return.
			if (results.hasMore()) {
				if (debug)
					System.err.println(DEBUG_PFX + "NamingEnumeration.hasMore() returned true.");
			} else {
				if (debug)
					System.err.println(DEBUG_PFX + "NamingEnumeration.hasMore() returned false.");
				throw new IIPCwaException(new NameNotFoundException(MSG_NO_MATCH + searchFilter));
			}

			// Get the first result, and verify that it is the only matching entry
			SearchResult result = results.next();
			if (debug)
				System.err.println(DEBUG_PFX + "NamingEnumeration.next() returned the first entry.");
			// With the count limit of 1, this second hasMore makes the provider throw
			// SizeLimitExceededException when another entry also matches, and the catch below
			// turns that into MSG_MULTIPLE_ENTRY. Without this call an ID matching several entries
			// would authenticate as whichever entry came back first.
			results.hasMore();

			// Verify the entry
			if (debug)
				System.err.println(DEBUG_PFX + "Checking the entry..");
			if (result == null) {
				if (debug)
					System.err.println(DEBUG_PFX + "NamingEnumeration.next() returned null.");
				throw new IIPCwaException(MSG_DN_FETCH_ERROR + searchFilter);
			}

			// Define the directory entry to be returned
			de = new DirectoryEntry(result.getNameInNamespace(), result.getAttributes());
			if (debug)
				System.err.println(DEBUG_PFX + "DE=" + de);

		} catch (SizeLimitExceededException slee) {
			if (debug)
				System.err.println(DEBUG_PFX + "Search returned more than one entry.");
			throw new IIPCwaException(MSG_MULTIPLE_ENTRY, slee);
		} catch (NamingException ne) {
			if (debug) {
				System.err.println(DEBUG_PFX + "JNDI_ERROR=" + ne.getMessage());
				ne.printStackTrace(System.err);
			}
			throw new IIPCwaException(MSG_LDAP_ERROR, ne);
		} finally {
			// Close errors are swallowed so they cannot replace an exception already propagating.
			// The result set is closed before its context.
			if (results != null) {
				if (debug)
					System.err.println(DEBUG_PFX + "Closing result set..");
				try {
					results.close();
				} catch (NamingException ne) {
				}
				results = null;
			}
			if (ctx != null) {
				if (debug)
					System.err.println(DEBUG_PFX + "Disconnecting from directory..");
				try {
					ctx.close();
				} catch (NamingException ne) {
				}
			}
			if (debug) {
				// -1 means the timed step was never started.
				System.err.println(DEBUG_PFX + "ANONYMOUS BIND TIME=" + connTime + "ms");
				System.err.println(DEBUG_PFX + "ANONYMOUS SEARCH TIME=" + srchTime + "ms");
			}
		}
		// Determine if the user's credentials can be re-bound using SSL
		if (debug)
			System.err.println(DEBUG_PFX + "Preparing context parameters for SSL connection..");

		// Prepare the JNDI context for SSL to allow for a simple bind using the user's password
		if (!isSecureSearch) {
			props.put(Context.PROVIDER_URL, sslServer);
			props.put(Context.SECURITY_PROTOCOL, getParameter(parms, EDConstants.IIP_CWA_JNDI_SECURITY_PROTOCOL,
					DEFAULT_LDAP_SECURITY_PROTOCOL));
			props.setProperty(PROPS_JNDI_SECURE_SOCKET_FACTORY, getParameter(parms,
					EDConstants.IIP_CWA_JNDI_SECURE_SOCKET_FACTORY, DEFAULT_LDAP_SECURITY_PROTOCOL_FACTORY));
		}
		props.put(Context.SECURITY_AUTHENTICATION, getParameter(parms, EDConstants.IIP_CWA_JNDI_SECURITY_AUTH_METHOD,
				DEFAULT_LDAP_AUTH_METHOD));
		// de is non-null here, because every path through the search that leaves it unset throws.
		// The DN found by the anonymous search becomes the bind principal.
		props.put(Context.SECURITY_PRINCIPAL, de.getDn());
		if (debug)
			System.err.println(DEBUG_PFX + "Creating JNDI (TLS) context..");
		if (debug && !showPassword) {
			System.err.println(DEBUG_PFX + "JNDI_PROPERTIES_FOR_BIND=" + props);
		}
		// Credentials are added only after the first dump of props, so debug output leaves out the
		// password unless show.password is also true. Keep this put between the two prints.
		props.put(Context.SECURITY_CREDENTIALS, password);
		if (debug && showPassword) {
			System.err.println(DEBUG_PFX + "JNDI_PROPERTIES_FOR_BIND=" + props);
		}
		// Attempt to re-bind using the user's DN and password
		long authTime = -1L;
		try {
			// Create the SSL JNDI context, and attempt to log on with the user's password. An
			// AuthenticationException exception is thrown when logon fails; an AuthenticationNotSupportedException
			// is thrown if the user's password is revoked or expired.
			authTime = System.currentTimeMillis();
			ctx = new InitialLdapContext(props, null);
			authTime = System.currentTimeMillis() - authTime;
		} catch (AuthenticationException ae) {
			authTime = System.currentTimeMillis() - authTime;
			if (debug) {
				System.err.println(DEBUG_PFX + "JNDI_INVALID_CREDENTIAL_ERROR=" + ae.getMessage());
				ae.printStackTrace(System.err);
			}
			throw new IIPCwaException(MSG_AUTH_ERROR, ae);
		} catch (AuthenticationNotSupportedException anse) {
			authTime = System.currentTimeMillis() - authTime;
			if (debug) {
				System.err.println(DEBUG_PFX + "JNDI_AUTHENTICATION_NOT_SUPPORTED_ERROR=" + anse.getMessage());
				anse.printStackTrace(System.err);
			}
			throw new IIPCwaException(MSG_AUTH_SUPPORT_ERROR, anse);
		} catch (NamingException ne1) {
			if (debug) {
				System.err.println(DEBUG_PFX + "JNDI_ERROR=" + ne1.getMessage());
				ne1.printStackTrace(System.err);
			}
			throw new IIPCwaException(MSG_LDAP_ERROR, ne1);
		} finally {
			// The authenticated context is closed at once; only the bind's success matters.
			if (ctx != null) {
				if (debug)
					System.err.println(DEBUG_PFX + "Disconnecting from directory..");
				try {
					ctx.close();
				} catch (NamingException ne) {
				}
				ctx = null;
			}
			if (debug)
				System.err.println(DEBUG_PFX + "AUTHENTICATED BIND TIME=" + authTime + "ms");
		}
		// Return the DE
		if (debug)
			System.err.println(DEBUG_PFX + "Done; successful authentication.");
		// The returned entry holds what the anonymous search read, not data fetched after the
		// user's bind.
		return de;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 * 
	 * @param value The raw attribute value.
	 * @return The escaped value.
	 */
	private static String escapeFilterValue(String value) {
		// Each special character becomes a backslash and its two-digit hex code, so "a*b" becomes
		// "a\2ab"; all other characters pass through unchanged.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Determines the value for a named parameter.
	 * 
	 * @param parms The parameter map. If {@code null}, the method calls
	 *            {@code System.getProperty(parmName, parmDefaultValue)}.
	 * @param parmName The name of the property to be looked up.
	 * @param parmDefaultValue The default value to be used if the property is not defined.
	 * 
	 * @return The property value.
	 */
	private static String getParameter(Properties parms, String parmName, String parmDefaultValue) {
		if (parmName == null)
			return null;
		if (parms == null) {
			// Without parms, only system properties and defaults apply.
			return System.getProperty(parmName, parmDefaultValue);
		}
		// Lookup order is parms, then the system property of the same name, then the default. A
		// non-String value in parms counts as absent.
		return parms.getProperty(parmName, System.getProperty(parmName, parmDefaultValue));
	}
}
