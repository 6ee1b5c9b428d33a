/*
 * The name and declared type of one property recorded from a fault, the common part of the plain
 * and the nested-fault records.
 */
package com.vmware.jvsl.util.exception.mapper;

public abstract class ExceptionInfoBaseProperty {

    protected final String name;
    protected final String type;

    protected ExceptionInfoBaseProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
