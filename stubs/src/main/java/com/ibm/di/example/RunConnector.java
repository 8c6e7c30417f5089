package com.ibm.di.example;

import com.ibm.di.connector.Connector;
import com.ibm.di.entry.Entry;
import com.ibm.di.exceptions.SkipEntryException;
import com.ibm.di.server.ConnectorMode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Example that does the directory-integrator host's part, a stand-in for the host program:
 * creates a connector by class name and hands it every property of PROPERTIES as a parameter.
 * Given an LDIF file it runs the connector in AddOnly mode, one entry per blank-line-separated
 * record (the record's text as the attribute lomldif); otherwise in Iterator mode, printing each
 * entry until the connector returns null. It always terminates the connector.
 * <p>
 * Usage: java com.ibm.di.example.RunConnector CONNECTOR_CLASS PROPERTIES [LDIF_FILE]
 */
public class RunConnector {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java com.ibm.di.example.RunConnector CONNECTOR_CLASS PROPERTIES [LDIF_FILE]");
            System.exit(1);
        }
        Connector connector = (Connector) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            props.load(in);
        }
        for (String name : props.stringPropertyNames()) {
            connector.setParam(name, props.getProperty(name));
        }
        try {
            if (args.length > 2) {
                connector.initialize(new ConnectorMode(4));
                String ldif = new String(Files.readAllBytes(Paths.get(args[2])));
                for (String record : ldif.trim().split("\\r?\\n\\s*\\r?\\n")) {
                    Entry entry = new Entry();
                    entry.setAttribute("lomldif", record.trim() + "\n");
                    try {
                        connector.putEntry(entry);
                        System.out.println("Put entry: " + record.trim().split("\\r?\\n")[0]);
                    } catch (SkipEntryException e) {
                        System.out.println("Skipped entry: " + e.getMessage());
                    }
                }
            } else {
                connector.initialize(new ConnectorMode(0));
                Entry entry;
                while ((entry = connector.getNextEntry()) != null) {
                    System.out.println(entry);
                }
            }
        } finally {
            connector.terminate();
        }
    }
}
