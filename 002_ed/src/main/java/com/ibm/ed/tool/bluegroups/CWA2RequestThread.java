/*
 * Performs one add or remove of a single member through the cwa2 client, on its own daemon thread.
 * Other threads poll its status through the synchronized getters. While the request runs neither
 * success nor exception is set; once run returns normally, exactly one of them is.
 */
package com.ibm.ed.tool.bluegroups;

import com.ibm.swat.password.ReturnCode;
import com.ibm.swat.password.cwa2;
import com.ibm.swat.password.cwaapi;

//--------------------------------------------------------------------------
/*
   This is CWA2RequestThread class, it implements a thread that
   performs Blue Groups request processing (e.g. add or remove).
*/
//--------------------------------------------------------------------------
class CWA2RequestThread extends Thread
{
  /**
   * The clock starts here, not in start(), so elapsed time also counts any wait before the thread
   * is started. As a daemon, the thread does not keep the JVM alive.
   */
  public CWA2RequestThread(String memberId)
  { setDaemon(true);
    this.memberId  = memberId;
    this.blueGroup = null;
    exception      = null;
    rc             = null;
    startTime      = System.currentTimeMillis();
    success        = false;
  }

  @Override
  public void run()
  { blueGroup = new cwa2(BP_URL, BG_URL, LDAP_VERSION, BP_SEARCH_BASE, BG_MEMBERLIST_SEARCH_BASE,
                         BG_METADATA_SEARCH_BASE, BG_HTTPS_URI);
    blueGroup.setConnTimeOut(BG_LDAP_CONNECTION_TIMEOUT);
    blueGroup.setSearchTimeOut(BG_LDAP_SEARCH_TIMEOUT);
    // ADD_MEMBERS adds the member; any other request type removes it.
    if (REQUEST_TYPE == CWA2Bulk.ADD_MEMBERS)
    { rc = blueGroup.addMember(GROUP_ADMIN_ID, GROUP_ADMIN_PSW, GROUP_NAME,
                               MEMBER_ATTR_ID, memberId);
    }
    else
    { rc = blueGroup.removeMember(GROUP_ADMIN_ID, GROUP_ADMIN_PSW, GROUP_NAME,
                                  MEMBER_ATTR_ID, memberId);
    }
    // This compares against the SUCCESS constant by reference. Any other code becomes an exception
    // carrying that code's message, and rc still keeps the code itself.
    if (rc == cwaapi.SUCCESS)
    {
      success = true;
    }
    else
    {
      exception = new RuntimeException(rc.getMessage());
    }
  }

  public synchronized boolean isSuccess() { return success; }
  public synchronized boolean hasError() { return exception != null; }
  public synchronized boolean close() { return blueGroup != null; }
  /**
   * The value is in milliseconds since construction and keeps growing after run ends. For example,
   * a thread built at 1000 and polled at 4500 reports 3500.
   */
  public synchronized long getElapsedTime() { return (System.currentTimeMillis() - startTime); }
  public synchronized ReturnCode getReturnCode() { return rc; }
  public synchronized Exception getException() { return exception; }

  private String memberId;

  private cwa2 blueGroup;
  private volatile ReturnCode rc = null;
  private volatile Exception exception = null;
 
  private long startTime;
  private volatile boolean success = false;

  /**
   * These settings are read from CWA2Bulk once, when this class is first initialized, and every
   * request thread shares them.
   */
  private static final int    REQUEST_TYPE = CWA2Bulk.getRequestType();
  private static final String GROUP_ADMIN_ID = CWA2Bulk.getGroupAdminId();
  private static final String GROUP_ADMIN_PSW = CWA2Bulk.getGroupAdminPassword();
  private static final String GROUP_NAME = CWA2Bulk.getGroupName();
  private static final String BP_URL = CWA2Bulk.getBluePagesUrl();
  private static final String BG_URL = CWA2Bulk.getBlueGroupsUrl();
  private static final int    LDAP_VERSION = CWA2Bulk.getLdapVersion();
  private static final String BP_SEARCH_BASE = CWA2Bulk.getBluePagesSearchBase();
  private static final String BG_MEMBERLIST_SEARCH_BASE = CWA2Bulk.getBlueGroupsMemberListSearchBase();
  private static final String BG_METADATA_SEARCH_BASE = CWA2Bulk.getBlueGroupsMetadataSearchBase();
  private static final String BG_HTTPS_URI = CWA2Bulk.getBlueGroupsHttpsUri();
  private static final int BG_LDAP_CONNECTION_TIMEOUT = CWA2Bulk.getBlueGroupsLdapConnectionTimeout();
  private static final int BG_LDAP_SEARCH_TIMEOUT = CWA2Bulk.getBlueGroupsLdapSearchTimeout();
  private static final String MEMBER_ATTR_ID = CWA2Bulk.getMemberAttributeId();

}
