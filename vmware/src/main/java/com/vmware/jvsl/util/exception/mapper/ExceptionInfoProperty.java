/*
 * A property recorded from a fault with its value as a string; a null value was not encoded.
 */
package com.vmware.jvsl.util.exception.mapper;

public class ExceptionInfoProperty extends ExceptionInfoBaseProperty {

    private final String value;

    public ExceptionInfoProperty(String name, String value, String type) {
        super(name, type);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return ExceptionInfoProperty.class.getSimpleName() + "[type: " + this.type + "; name: "
              + this.name + "; value: " + this.value + ']';
    }
}
