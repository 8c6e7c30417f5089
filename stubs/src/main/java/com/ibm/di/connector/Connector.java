package com.ibm.di.connector;

import com.ibm.di.entry.Entry;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the directory-integrator host's connector base class: only the members that the
 * toolkit's connectors and the example host call. The host sets the parameters with setParam.
 */
public class Connector {

    private final Map<String, String> params = new HashMap<String, String>();
    private String name = getClass().getName();
    private String[] modes;

    public void setName(String name) {
        this.name = name;
    }

    public void setModes(String[] modes) {
        this.modes = modes;
    }

    /** The one way the host configures a connector. */
    public void setParam(String name, String value) {
        params.put(name, value);
    }

    /** The host's configuration is already in place; nothing more to read here. */
    public void initialize(Object userObj) throws Exception {
    }

    /** The configured value, or null. */
    public String getParam(String name) {
        return params.get(name);
    }

    public boolean hasConfigValue(String name) {
        return params.get(name) != null;
    }

    public boolean debugMode() {
        return "true".equalsIgnoreCase(params.get("debug"));
    }

    public void logmsg(String text) {
        System.out.println(name + ": " + text);
    }

    public void terminate() {
    }

    public void putEntry(Entry entry) throws Exception {
        throw new UnsupportedOperationException(name + " has no AddOnly mode");
    }

    public Entry getNextEntry() throws Exception {
        throw new UnsupportedOperationException(name + " has no Iterator mode");
    }
}
