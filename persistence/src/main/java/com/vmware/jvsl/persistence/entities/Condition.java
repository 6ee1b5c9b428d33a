package com.vmware.jvsl.persistence.entities;

/**
 * A condition used to be filtered from an object set
 * 
 */
public interface Condition {
    public String statement(String objectName);

    /**
     * @return The entity type to which this condition belongs to.
     *
     */
    public Class<?> getEntityType();
}
