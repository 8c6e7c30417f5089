package com.ibm.di.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the directory-integrator host's entry attribute: a list of values.
 */
public class Attribute {

    private final List<Object> values = new ArrayList<Object>();

    Attribute(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public Object getValue(int index) {
        return values.get(index);
    }
}
