package com.ibm.ed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CopyrightTest {

    @Test
    public void printsTheLongCopyrightWithTheVersion() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Copyright.main(new String[0]);
        } finally {
            // Restored in finally so that a throwing main cannot leave later tests writing into
            // the buffer.
            System.setOut(stdout);
        }
        String printed = out.toString();
        assertTrue(printed, printed.contains("Package: IBM Enterprise Directory Library v2.2 (com.ibm.ed)"));
        assertTrue(printed, printed.contains("disclosure restricted by GSA ADP Schedule Contract"));
    }
}
