package com.vmware.jvsl.persistence.entities;

import com.vmware.jvsl.persistence.Repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Repository Factory implementation, which collects all entity repository
 * classes and provides implementations of generic DAO adapters (i.e. of the
 * entityAdapter class)
 *
 *
 */
public class RepositoryFactory {

	private final static Logger log = LoggerFactory.getLogger(RepositoryFactory.class);
	private final Map<Class<?>, Repository<?>> repositoriesByType = new HashMap<Class<?>, Repository<?>>();

	/**
	 * Instantiate the RepositoryFactory, but it MUST be autowired to construct
	 * the factory!
	 */
	@Autowired
	public RepositoryFactory(List<Repository<?>> repositories) {

		for (Repository<?> repository : repositories) {
			EntityAdapter<?> adapter = (EntityAdapter<?>) repository;
			repositoriesByType.put(adapter.getType(), repository);
		}
		log.info("Repositories loaded: " + repositoriesByType.toString());
	}

	/**
	 * Return the repository object for the specified entity
	 * implementation and type;
	 *
	 * @param <T>
	 *            is a standard generic variable for the entity class
	 * @param entityType
	 *            is the class of the entity
	 * @return the repository object for the entity type
	 */
	@SuppressWarnings("unchecked")
	public <T> Repository<T> getRepository(Class<T> entityType) {
		Repository<T> repo = (Repository<T>) repositoriesByType.get(entityType);
		if (repo == null)
			throw new RuntimeException("Repository for " + entityType + " not Found!");
		return repo;
	}

}
