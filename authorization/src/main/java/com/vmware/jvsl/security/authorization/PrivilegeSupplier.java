/*
 * Declares where a user's privileges come from. They can be fetched either as one Privileges
 * object per user or as the privilege set for a user on one managed object, and can be refreshed
 * for all users or for one. Privileges pairs a managed object reference with a set of privilege
 * ids.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.Set;

/**
 * The interface provides methods for getting privileges for the user.
 * An implementation of the interface may be decorated to provide caching
 * for another one.
 *
 * Other objects may be having a dependency on this interface instead of depending
 * on concrete implementations of this interface.
 */
public interface PrivilegeSupplier {

    /**
     * Provides the privileges for the supplied user.
     */
    Privileges getPrivileges(String vcUser) throws RuntimeFault;

    /**
     * Provides the list of privileges for the supplied user and managed object.
     */
    Set<String> getPrivileges(ManagedObjectReference target, String vcUser) throws RuntimeFault;

    /** Refreshes the privileges for all users */
    void refresh() throws RuntimeFault;

    /** Refreshes the privileges for a user */
    void refresh(String vcUser) throws RuntimeFault;
    
    /** Holds the privileges for a Managed Object */
    public static class Privileges {
        /**
         * Stores the set exactly as passed to the constructor, and getPrivileges returns that same
         * reference.
         */
        private Set<String> privileges;
        private ManagedObjectReference moRef;

        public Privileges(ManagedObjectReference moRef, Set<String> privileges) {
            this.privileges = privileges;
            this.moRef = moRef;
        }

        public ManagedObjectReference getMoRef() {
            return moRef;
        }
        
        public Set<String> getPrivileges() {
            return privileges;
        }
    }
}
