package com.ibm.swat.password;

/**
 * Replacement for the group-management API's return code: a code (0 for success) and a message.
 */
public class ReturnCode {

    private final int code;
    private final String message;

    public ReturnCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
