package com.vmware.jvsl.persistence.entities;

/**
 *
 * NamedParameter wrapper object for :Name inside a query string
 */
public class NamedParameter {

    private String name;

    public NamedParameter(String name) {
        this.name = name;
    }

    public String toString() {
        return ":" + name;
    }

    public String getName() {
        return name;
    }
}
