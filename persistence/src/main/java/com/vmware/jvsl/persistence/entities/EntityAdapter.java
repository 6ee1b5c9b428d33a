package com.vmware.jvsl.persistence.entities;

import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.persistence.impl.DefaultPage;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Base Adapter for the any Entity of an specific type.
 * Return adapter to a Entity, which will be configured as Bean
 * works for a DI service for a typical presentation with database layer.
 * Must be management with seomthing like Spring. 
 * 
 * 
 * @param <T>
 *            class, which represents the entity
 * 
 * @see Repository
 */
public class EntityAdapter<T> extends EntityOperator implements Repository<T> {

	protected EntityManagerWrapper manager;
	protected EntityTransactionWrapper transaction;
	protected static final Logger log = LoggerFactory.getLogger(EntityAdapter.class.getCanonicalName());

	@PersistenceContext
	private EntityManager containerEm;
	private boolean containerManaged = false;

	/**
	 * Don't use this constructor to create EntityAdapter.
	 * It defined simply to let abbility in descending classes to 
	 * create non container managed adapter objects.
	 * It is for inheritance reasons.
	 * 
	 * @param type entity class
	 */
	public EntityAdapter(Class<T> type) {
		super(type);
		containerManaged = true;
	}
	
	public void initContainerEntityManager() {
		log.trace("containerEm=" + containerEm);
		manager = new EntityManagerWrapper(containerEm);
		transaction = new EntityTransactionWrapper(manager);
	}

	/**
	 * 
	 * Create an adapter for manipulating entities of a given type
	 * 
	 * @param type
	 *            is the entity type managed by this EntityAdapter
	 * @param dbService
	 *            is the database service to be used.
	 */
	public EntityAdapter(Class<T> type, DatabaseService dbService) {
		super(type);
		if (dbService == null) {
			throw new IllegalArgumentException("Missing database service parameter!");
		}
		manager = new EntityManagerWrapper(dbService);
		transaction = new EntityTransactionWrapper(manager);
	}

	/**
	 * 
	 * Create an adapter for manipulating entities of a given type
	 * 
	 * @param type
	 *            is the entity type managed by this EntityAdapter
	 * @param manager
	 *            is the EntityManager to be used.
	 */
	public EntityAdapter(Class<T> type, EntityManager manager) {
		super(type);
		this.manager = new EntityManagerWrapper(manager);
		this.transaction = new EntityTransactionWrapper(this.manager);
	}

	/**
	 * 
	 * Create an adapter for manipulating entities of a given type
	 * 
	 * @param type
	 *            is the entity type managed by this EntityAdapter
	 * @param manager
	 *            is the EntityManager to be used.
	 * @param transaction
	 *            is the EntityTransaction to be used
	 */
	public EntityAdapter(Class<T> type, EntityManager manager, EntityTransaction transaction) {
		super(type);
		this.manager = new EntityManagerWrapper(manager);
		this.transaction = new EntityTransactionWrapper(transaction);
	}

	/**
	 * @return the EntityManager used by this adapter
	 */
	@Override
	public EntityManager getManager() {
		return manager.getManager();
	}

	/**
	 * Returns a list of all entities in the Repository
	 * @return the list
	 */
	@Override
	public List<T> list() {
		Query query = manager.createQuery(new Filter(type).prepareStatement());
		@SuppressWarnings("unchecked")
		List<T> result = query.getResultList();
		return result;
	}

	/**
	 * Creates a new entity instance and persist it to the permanent storage
	 * @param entity an object of determined entity type
	 */
	@Override
	public void create(final T entity) {
		runInTransaction(new Runnable() {

			@Override
			public void run() {
				manager.persist(entity);
			}

		});
	}

	/**
	 * Updates an object that must be already in the storage
	 * @param entity is modified entity
	 */
	@Override
	public <R extends T> R update(R entity) {
		R result = null;

		transaction.begin();
		try {
			result = manager.merge(entity);
			transaction.commit();
		} finally {
			transaction.rollback();
		}
		return result;
	}

	/**
	 * Removes an entity instance from the permanent storage
	 * @param entity is removed entity
	 */
	@Override
	public void remove(final T entity) {
		runInTransaction(new Runnable() {

			@Override
			public void run() {
				manager.remove(entity);
			}
		});
	}

	/**
	 * Refreshes an entity instance from the permanent storage
	 * 
	 * @param entity
	 *            is the object to refresh
	 */
	@Override
	public void refresh(final T entity) {
		runInTransaction(new Runnable() {

			@Override
			public void run() {
				manager.refresh(entity);
			}
		});
	}

	/**
	 * Causes the changes the permanent storage, i.e. flushes the unsaved
	 * changes to the permanent storage within a transaction.
	 * 
	 * @see javax.persistence.EntityManager#flush()
	 */
	public void flush() {
		runInTransaction(new Runnable() {

			@Override
			public void run() {
				manager.flush();
			}

		});
	}

	/**
	 * Closes the underlying EntityManager instance. If this EntityAdapter was
	 * created using EntityManager instance which is not owned by the adapter
	 * then that instance must be closed manually
	 */
	public void close() {
		manager.close();
	}

	/**
	 * Read a page of data (objects) from repository
	 * 
	 * @param capacity
	 *            is the desired capacity of the page, i.e. the maximum number
	 *            of objects in the data list.
	 * @param startIndex
	 *            is the beginning index from which the data will be read.
	 * @see Page
	 */
	@Override
	public Page<T> readPage(int capacity, int startIndex) {
		Filter f = new Filter(type);
		return readPage(capacity, startIndex, f);
	}

	/**
	 * Read a page of data (objects) from repository
	 * 
	 * @param capacity
	 *            is the desired capacity of the page, i.e. the maximum number
	 *            of objects in the data list.
	 * @param startIndex
	 *            is the beginning index from which the data will be read.
	 * @param filter
	 *            to filter the readPage query.
	 * @return the page of data
	 */
	@Override
	public Page<T> readPage(int capacity, int startIndex, Filter filter) {
		return genericReadPage(capacity, startIndex, filter);
	}

	/**
	 * Read a page of data (objects) from repository, sorting the objects by the
	 * specified field in ascending order.
	 * 
	 * @param capacity
	 *            is the desired capacity of the page, i.e. the maximum number
	 *            of objects in the data list.
	 * @param startIndex
	 *            is the beginning index from which the data will be read.
	 * @see Page
	 */
	@Override
	public Page<T> readPage(int capacity, int startIndex, String orderByField) {
		Filter f = new Filter(type);
		f.setOrderByField(orderByField);
		return readPage(capacity, startIndex, f);
	}

	/**
	 * Calculate the number of entities
	 * @return the current number of entities
	 */
	@Override
	public int count() {
		String queryString = "select count(obj) from " + type.getCanonicalName() + " obj";
		Query query = manager.createQuery(queryString);
		@SuppressWarnings("unchecked")
		List<Number> res = query.getResultList();
		if (res.size() > 0) {
			return res.get(0).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Get an instance whose state may be lazily fetched. If the requested
	 * instance does not exist in the database, the
	 * EntityNotFoundException is thrown when the instance state is first
	 * accessed. (The persistence provider runtime is permitted to throw the
	 * EntityNotFoundException when getReference is called.)
	 * 
	 * @param id
	 *            primary key
	 * @return the entity instance
	 * 
	 * @throws IllegalArgumentException
	 *             if the first argument does not denote an entity type or the
	 *             second argument is is not a valid type for that entity's
	 *             primary key
	 * @throws EntityNotFoundException
	 *             if the entity state cannot be accessed
	 * @see EntityManager#getReference
	 */
	@Override
	public T getReference(Object id) {
		return manager.getReference(id);
	}

        @Override
        public T find(Object id) {
                return manager.find(id);
        }
 
	@SuppressWarnings("unchecked")
	@Override
	public List<T> find(Filter filter) {
		String queryString = filter.prepareStatement();
		Query query = manager.createQuery(queryString);
		return query.getResultList();
	}

	/**
	 * Removes an entity from the permanent storage by primary key value
	 * @param id is the primary key value of the removed object
	 * @see #remove
	 */
	@Override
	public void removeById(final Object id) {

		runInTransaction(new Runnable() {

			@Override
			public void run() {
				@SuppressWarnings("unchecked")
				T entity = manager.getReference(id);
				manager.remove(entity);
			}
		});

	}

	protected <E> Page<E> genericReadPage(int capacity, int startIndex, Filter filter) {
		Query query = manager.createQuery(filter.prepareStatement());
		return genericReadPage(capacity, startIndex, query);
	}

	protected static void setQueryMaxResults(Query query, int capacity) {
		if ((capacity > 0) && ((Integer.MAX_VALUE - capacity) < 1)) {
			capacity = Integer.MAX_VALUE - 1;
		}

		query.setMaxResults(capacity);
	}

	protected static void setQueryLimits(Query query, int capacity, int startIndex) {
		// keep startIndex + capacity within the int range
		if ((capacity > 0) && ((Integer.MAX_VALUE - capacity) < (startIndex + 1))) {
			capacity = Integer.MAX_VALUE - startIndex - 1;
		}

		query.setFirstResult(startIndex);
		query.setMaxResults(capacity);
	}

	protected <E> Page<E> genericReadPage(int capacity, int startIndex, Query query) {
		setQueryLimits(query, capacity, startIndex);
		@SuppressWarnings("unchecked")
		Collection<E> data = query.getResultList();
		return new DefaultPage<E>(capacity, startIndex, data);
	}

	protected void runInTransaction(Runnable runnable) {
		transaction.begin();

		try {
			runnable.run();
			transaction.commit();
		} finally {
			transaction.rollback();
		}
	}

	/**
	 * Wraps the EntityManager and closes it only if it was created by this wrapper.
	 */
	protected class EntityManagerWrapper {

		private EntityManager manager;

		public EntityManagerWrapper(DatabaseService dbService) {
			manager = dbService.createEntityManager();
			isOwnManager = true;
		}

		public EntityManagerWrapper(EntityManager manager) {
			this.manager = manager;
		}

		public EntityTransaction getTransaction() {
			return manager.getTransaction();
		}

		public Query createQuery(String qlString) {
			return manager.createQuery(qlString);
		}

		public void persist(T entity) {
			manager.persist(entity);
		}

		public <R extends T> R merge(R entity) {
			return manager.merge(entity);
		}

		public void refresh(T entity) {
			manager.refresh(entity);
		}

		public void remove(T entity) {
			manager.remove(entity);
		}

		public void flush() {
			manager.flush();
		}

		@SuppressWarnings("unchecked")
		public T getReference(Object id) {
			return (T) manager.getReference(type, id);
		}

		/**
		 * Closes the manager only if it was created by this wrapper
		 */
		public void close() {
			if (isOwnManager) {
				manager.close();
			}
		}

		@SuppressWarnings("unchecked")
		public T find(Object id) {
			return (T) manager.find(type, id);
		}

		public EntityManager getManager() {
			return manager;
		}

		/**
		 * Flag, whether thie manager was obtained from ourself and must be
		 * closed
		 */
		private boolean isOwnManager = false;
	}

	protected class EntityTransactionWrapper {

		private EntityTransaction transaction;

		public EntityTransactionWrapper(EntityAdapter<T>.EntityManagerWrapper manager) {
			if (!containerManaged) {
				transaction = manager.getTransaction();
			}
		}

		public EntityTransactionWrapper(EntityTransaction transaction) {
			this.transaction = transaction;
		}

		public void begin() {
			if (containerManaged) {
				log.trace("Not allowed to begin container managed transaction");
				return;
			}
			wasActivated = !transaction.isActive();
			if (wasActivated) {
				transaction.begin();
			}
		}

		public void commit() {
			if (containerManaged) {
				log.trace("Not allowed to commit container managed transaction");
				return;
			}
			if (wasActivated) {
				transaction.commit();
			}
		}

		public void rollback() {
			if (containerManaged) {
				log.trace("Not allowed to rollback container managed transaction");
				return;
			}
			if (wasActivated && transaction.isActive()) {
				transaction.rollback();
			}
		}

		private boolean wasActivated = false;
	}

	@Override
	public void removeAll() {
		final Query query = manager.createQuery("DELETE FROM " + type.getSimpleName() + " t");
		runInTransaction(query::executeUpdate);

	}
}
