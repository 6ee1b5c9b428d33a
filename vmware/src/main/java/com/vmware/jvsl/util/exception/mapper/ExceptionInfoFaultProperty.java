/*
 * Extends the base name-and-type property with an immutable nested ExceptionInfoWrapper value, and
 * renders all three for diagnostics.
 */
package com.vmware.jvsl.util.exception.mapper;

public class ExceptionInfoFaultProperty extends ExceptionInfoBaseProperty {

    private final ExceptionInfoWrapper value;

    public ExceptionInfoFaultProperty(String name,
                                      ExceptionInfoWrapper value, String type) {
        super(name, type);
        this.value = value;
    }

    /**
     * @return the value
     */
    public ExceptionInfoWrapper getValue() {
        return value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(ExceptionInfoFaultProperty.class.getSimpleName());
        sb.append('[');
        // type and name are inherited fields, set through the superclass constructor.
        sb.append("type: ").append(this.type);
        sb.append("; name: ").append(this.name);
        // StringBuilder.append(Object) writes the wrapper's toString, or the text null when no
        // value was given.
        sb.append("; value: ").append(this.value);
        sb.append(']');
        return sb.toString();
    }
}
