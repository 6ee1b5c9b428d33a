package com.vmware.jvsl.persistence;

import java.util.Map;

import javax.persistence.EntityManager;

/**
 *
 * Database service interface for init and releaseing the entity manager.  
 * 
 */
public interface DatabaseService {
    /**
     * Creates a NEW entity manager for the implementation
     * @return a new EntityManager instance
     */
    public EntityManager createEntityManager();

    /**
     * Creates a NEW entity manager for the implementation
     * @return a new EntityManager instance
     */
    public EntityManager createEntityManager(Map properties);
}
