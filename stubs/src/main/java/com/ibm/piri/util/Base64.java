package com.ibm.piri.util;

/**
 * Replacement for the utility library's Base64 encoder; hands on to java.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
