package com.ibm.swat.password;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Replacement for the group-management API, working through LDAP (JNDI). People are found under
 * the people base on the people directory; a group is the entry cn=GROUP under the metadata base
 * and its members are the uniquemember values of cn=GROUP under the member-list base, on the
 * groups directory, changed while bound as the group's admin. The HTTPS URI is kept, not used.
 */
public class cwa2 {

    private final String bluePagesUrl;
    private final String blueGroupsUrl;
    private final int ldapVersion;
    private final String bluePagesBase;
    private final String memberListBase;
    private final String metadataBase;
    private final String httpsUri;
    private int connTimeOut;
    private int searchTimeOut;

    public cwa2(String bluePagesUrl, String blueGroupsUrl, int ldapVersion, String bluePagesBase,
            String memberListBase, String metadataBase, String httpsUri) {
        this.bluePagesUrl = bluePagesUrl;
        this.blueGroupsUrl = blueGroupsUrl;
        this.ldapVersion = ldapVersion;
        this.bluePagesBase = bluePagesBase;
        this.memberListBase = memberListBase;
        this.metadataBase = metadataBase;
        this.httpsUri = httpsUri;
    }

    public void setConnTimeOut(int connTimeOut) {
        this.connTimeOut = connTimeOut;
    }

    public void setSearchTimeOut(int searchTimeOut) {
        this.searchTimeOut = searchTimeOut;
    }

    public boolean groupExist(String group) {
        try {
            return findDn(blueGroupsUrl, metadataBase, "cn", group) != null;
        } catch (NamingException e) {
            return false;
        }
    }

    public ReturnCode addMember(String adminId, String adminPsw, String group, String memberAttrId, String memberId) {
        return changeMember(DirContext.ADD_ATTRIBUTE, adminId, adminPsw, group, memberAttrId, memberId);
    }

    public ReturnCode removeMember(String adminId, String adminPsw, String group, String memberAttrId,
            String memberId) {
        return changeMember(DirContext.REMOVE_ATTRIBUTE, adminId, adminPsw, group, memberAttrId, memberId);
    }

    private ReturnCode changeMember(int operation, String adminId, String adminPsw, String group,
            String memberAttrId, String memberId) {
        try {
            String adminDn = findDn(bluePagesUrl, bluePagesBase, "mail", adminId);
            if (adminDn == null) {
                return new ReturnCode(1, "Unable to find group admin '" + adminId + "'");
            }
            String memberDn = findDn(bluePagesUrl, bluePagesBase, memberAttrId, memberId);
            if (memberDn == null) {
                return new ReturnCode(2, "Unable to find member '" + memberAttrId + "=" + memberId + "'");
            }
            DirContext ctx = connect(blueGroupsUrl, adminDn, adminPsw);
            try {
                ctx.modifyAttributes("cn=" + Rdn.escapeValue(group) + "," + memberListBase, new ModificationItem[] {
                        new ModificationItem(operation, new BasicAttribute("uniquemember", memberDn)) });
            } finally {
                ctx.close();
            }
            return cwaapi.SUCCESS;
        } catch (AuthenticationException e) {
            return new ReturnCode(3, "Bind refused for group admin '" + adminId + "': " + e.getMessage());
        } catch (NamingException e) {
            return new ReturnCode(4, "LDAP error: " + e.getMessage());
        }
    }

    /** The DN of the one entry under base whose attribute equals value, or null. */
    private String findDn(String url, String base, String attrId, String value) throws NamingException {
        DirContext ctx = connect(url, null, null);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[0]);
            controls.setTimeLimit(searchTimeOut);
            NamingEnumeration<SearchResult> results = ctx.search(base, "(" + attrId + "={0})", new Object[] { value },
                    controls);
            return results.hasMore() ? results.next().getNameInNamespace() : null;
        } finally {
            ctx.close();
        }
    }

    private DirContext connect(String url, String dn, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put("java.naming.ldap.version", String.valueOf(ldapVersion));
        if (connTimeOut > 0) {
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connTimeOut));
        }
        if (dn != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return new InitialDirContext(env);
    }
}
