package com.vmware.jvsl.persistence;

import com.vmware.jvsl.persistence.entities.Filter;

import java.util.List;

import javax.persistence.EntityManager;

/**
 *
 * Repository is an abstraction of data storing layer. Simply it provides a way to manipulate 
 * persistent data
 * and is responsible for operations related to an entity class as find objects by identifier, text key, etc, 
 * create, update, delete and count entities.
 * 
 * 
 * @param <T> is a type of an entity
 * @see Filter
 * @see Page
 */
public interface Repository<T> {

    /**
     * Finds entity instance by primary key values
     * @param primaryKey is the primary key value to be searched;
     * @return the entity instance or null if not found
     * @see EntityAdapter
     */
    public T find(Object primaryKey);

    /**
     * Returns a list of entities according to a filter
     * @param filter is a JVSL filter object
     * @return the list of entities
     * @see Filter
     */
    public List<T> find(Filter filter);

    /**
     * Returns a list of all entities in the Repository
     * @return the list
     */
    public List<T> list();

    /**
     * Creates a new entity instance and persist it to the permanent storage
     * @param obj an object of determined entity type
     */
    public void create(T obj);

    /**
     * Removes an entity instance from the permanent storage
     * @param obj is removed entity
     */
    public void remove(T obj);

    /**
     * Removes an entity from the permanent storage by primary key value
     * @param primaryKey is the primary key value of the removed object
     * @see #remove
     */
    public void removeById(Object primaryKey);

	/**
	 * Removes all entities.
	 */
	public void removeAll();
    /**
     * Updates an object that must be already in the storage
     * @param obj
     */
    public <R extends T> R update(R obj);

    /**
     * Refreshes an entity instance from the permanent storage
     * The method should be called in a transaction.
     * @param obj is the object to refresh
     */
    public void refresh(T obj);

    /**
     * Get an instance whose state may be lazily fetched. If the requested instance does not
     * exist in the database, the EntityNotFoundException is thrown when the instance state is
     * first accessed. (The persistence provider runtime is permitted to throw the
     * EntityNotFoundException when getReference is called.)
     * @param id primary key
     * @return the entity instance
     */
    public T getReference(Object id);

    /**
     * Read a page of data (objects) from repository
     * @param capacity is the desired capacity of the page, i.e. the maximum number of objects in the data list.
     * @see Page
     * @param startIndex is the beginning index from which the data will be read.
     */
    public Page<T> readPage(int capacity, int startIndex);

    /**
     * Read a page of data (objects) from repository
     * @param capacity is the desired capacity of the page, i.e. the maximum number of objects in the data list.
     * @param filter to filter the readPage query. see {@link Filter}.
     * @see Page
     * @param startIndex is the beginning index from which the data will be read.
     */
    public Page<T> readPage(int capacity, int startIndex, Filter filter);

    /**
     * Read a page of data (objects) from repository which will be sorted by a
     * field in ascending order
     * @param capacity is the desired capacity of the page, i.e. the maximum number of objects in the data list.
     * @param sortByField filed to sort by, which is ascending order
     * @see Page
     * @param startIndex is the beginning index from which the data will be read.
     */
    public Page<T> readPage(int capacity, int startIndex, String sortByField);

    /**
     * Calculate the number of entities
     * @return the current number of entities
     */
    public int count();

    /**
     * @return the EntityManager for the repository
     */
    @Deprecated
    public EntityManager getManager();
}
