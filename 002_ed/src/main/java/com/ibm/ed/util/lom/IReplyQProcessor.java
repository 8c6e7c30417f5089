package com.ibm.ed.util.lom;

import com.ibm.swat.lom.LOMException;
import com.ibm.swat.lom.LOMReply;

import java.util.Map;

public interface IReplyQProcessor
{ 
  /**
   * The default implementation reads a String[] of flags from the parms key here.
   */
  public void setParameters(Map<String, Object> props);
  
  /**
   * Process a IBM Lightweight Exploiter Manager reply queue's LOMReply.
   *
   * @param lomReply LOMReply object containing information about what was done,
   *                 the results, transactionID, entitlement and LDAP return codes and
   *                 error messages.
   * @throws LOMException if the reply cannot be processed
   */
  public void process(LOMReply lomReply)
    throws LOMException;

  /**
   * The default implementation closes its output file here.
   */
  public void stop();
}
