/*
 * Exposes Hibernate's persistence-unit lookup to callers outside its package; Hibernate uses it to
 * obtain an EntityManagerFactoryBuilder and build the factory itself.
 */
package com.vmware.jvsl.persistence.impl;

import java.util.Map;

import org.hibernate.jpa.HibernatePersistenceProvider;
import org.hibernate.jpa.boot.spi.EntityManagerFactoryBuilder;

/**
 * Base Hibernate persistence provider that creates an instance of {@link javax.persistence.EntityManagerFactory}
 * using specified persistence unit related attributes.
 * 
 *
 */
public class HmsHibernatePersistenceProvider extends
		HibernatePersistenceProvider {
	
	/** constructs base hibernate persistence provider. */
	public HmsHibernatePersistenceProvider() {
	}
	
	/**
	 * Pure delegation; the override only widens the inherited protected method to public.
	 */
	@Override
	public EntityManagerFactoryBuilder getEntityManagerFactoryBuilderOrNull(String persistenceUnitName, Map properties) {
		return super.getEntityManagerFactoryBuilderOrNull(persistenceUnitName, properties);
	}
}
