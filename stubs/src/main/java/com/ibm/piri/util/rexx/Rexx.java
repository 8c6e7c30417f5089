package com.ibm.piri.util.rexx;

/**
 * Replacement for the utility library's REXX-style string functions.
 */
public class Rexx {

    /** Every needle in haystack replaced by newNeedle. */
    public static String changestr(String needle, String haystack, String newNeedle) {
        return haystack.replace(needle, newNeedle);
    }
}
