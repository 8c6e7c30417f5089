package com.ibm.swat.password;

/**
 * Replacement for the group-management API's constants. Callers compare with SUCCESS by identity.
 */
public class cwaapi {

    public static final ReturnCode SUCCESS = new ReturnCode(0, "Success");
}
