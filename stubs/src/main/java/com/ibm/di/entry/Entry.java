package com.ibm.di.entry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the directory-integrator host's entry: named attributes, each with one value.
 */
public class Entry {

    private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

    public void setAttribute(String name, Object value) {
        attributes.put(name, new Attribute(value));
    }

    /** The attribute, or null when the entry has none of that name. */
    public Attribute getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Attribute> a : attributes.entrySet()) {
            sb.append("\n  ").append(a.getKey()).append(": ").append(a.getValue().getValue(0));
        }
        return sb.append("\n}").toString();
    }
}
