/*
 * Wraps another PrivilegeSupplier with two caches keyed by user name. One cache holds the user's
 * overall Privileges. The other maps each managed object reference to the privilege set for that
 * user and object. Each lookup checks its cache first and calls the wrapped supplier only on a
 * miss, then stores the result, so later calls with the same key return the stored object without
 * reaching the supplier. refresh() empties both caches and then refreshes the wrapped supplier,
 * while refresh(user) drops only that user's entries.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the interface PrivilegeSupplier to be able to provide a privileges cache for the 
 * decorated instance of PrivilegeSupplier.
 */
public class CachedPrivilegeSupplier implements PrivilegeSupplier {
    private static final Logger log = LoggerFactory.getLogger("jvsl.security.authorization");

    /**
     * Filled only by getPrivileges(String) on a miss and emptied by either refresh method.
     */
    private Map<String, Privileges> privilegesCache;
    /**
     * Two levels: the user name leads to an inner map from managed object reference to privilege
     * set. An inner map is created only when that user has a first miss.
     */
    private final Map<String, Map<ManagedObjectReference, Set<String>>> targetPrivilegesCache
        = new ConcurrentHashMap<String, Map<ManagedObjectReference, Set<String>>>();
    private final PrivilegeSupplier privilegeSupplier;

    public CachedPrivilegeSupplier(PrivilegeSupplier supplier) {
        this.privilegesCache = new ConcurrentHashMap<String, Privileges>();
        privilegeSupplier = supplier;
        
        log.info("Privileges cache - Created.");
    }

    /**
     * Returns privileges for a given user, taking them from the cache when present.
     */
    public synchronized Privileges getPrivileges(String vcUser) throws RuntimeFault {
        // A miss is detected by a null lookup. ConcurrentHashMap rejects null values, so a null
        // result from the wrapped supplier makes the put below throw NullPointerException.
        Privileges cachedPrivileges = privilegesCache.get(vcUser);
        if (cachedPrivileges != null) {
            log.debug("Using CACHED privileges for user \"" + vcUser + "\".");
            return cachedPrivileges;
        }
        Privileges privileges = privilegeSupplier.getPrivileges(vcUser);
        privilegesCache.put(vcUser, privileges);
        log.debug(
            "Put in privileges' cache: \"" 
            + vcUser 
            + "\" Privileges obtained: "
            + privileges.getPrivileges().toString()
        );
        return privileges;
    }
    
    /** Provide privileges for a given user and a given Managed Object. */
    public synchronized Set<String> getPrivileges(ManagedObjectReference target, String vcUser) throws RuntimeFault {
        // Because the method is synchronized, creating a user's inner HashMap and storing into it
        // happen under the instance lock shared with the other getPrivileges method.
        Map<ManagedObjectReference, Set<String>> userCache = targetPrivilegesCache.get(vcUser);
        if (userCache != null) {
            Set<String> cachedPrivileges = userCache.get(target);
            if (cachedPrivileges != null) {
                log.debug("Using CACHED privileges for user \"" + vcUser + "\".");
                return cachedPrivileges;
            }
        }
        Set<String> privileges = privilegeSupplier.getPrivileges(target, vcUser);
        // The inner map is created only after the supplier has returned, so a supplier that throws
        // leaves no empty entry for the user.
        if (userCache == null) {
            userCache = new HashMap<ManagedObjectReference, Set<String>>();
            targetPrivilegesCache.put(vcUser, userCache);
        }
        userCache.put(target, privileges);
        log.debug(
            "Put in privileges' cache: \"" 
            + vcUser 
            + "\"" 
            + "Privileges obtained: " 
            + privileges
        );
        return privileges;
    }

    /** Refreshes privileges cache */
    public void refresh() throws RuntimeFault {
        // Both caches are emptied before the wrapped supplier is refreshed, so they are already
        // empty even if that refresh throws.
        privilegesCache.clear();
        targetPrivilegesCache.clear();
        privilegeSupplier.refresh();
        log.info("Privileges cache - Refreshed.");
    }

    /** Refreshes the cached privileges for a given user. */
    public void refresh(String user) throws RuntimeFault {
        // After both entries are removed, the next lookup for this user in either getPrivileges
        // method goes to the wrapped supplier.
        privilegesCache.remove(user);
        targetPrivilegesCache.remove(user);
    }

}
