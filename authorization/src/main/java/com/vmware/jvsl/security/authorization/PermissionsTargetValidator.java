package com.vmware.jvsl.security.authorization;

/** The class that validates a target specified in a permission entry. */
public interface PermissionsTargetValidator {
    /** Provides if a given target is valid */
    boolean isValidTarget(String target);
}
