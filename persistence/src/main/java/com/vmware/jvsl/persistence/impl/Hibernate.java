/*
 * Provides a Spring-managed DatabaseService for an external database reached through Hibernate.
 * The constructor turns its arguments into Hibernate connection properties, resolving a known
 * database type name to its driver and dialect; setProperty can add more entries.
 * afterPropertiesSet builds the EntityManagerFactory from the property map, after which
 * createEntityManager can be used until destroy closes it. exportSchema reuses the same properties
 * to write DDL scripts without touching the factory.
 */
package com.vmware.jvsl.persistence.impl;

import com.vmware.jvsl.persistence.DatabaseService;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;

import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.hibernate.jpa.boot.spi.EntityManagerFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class Hibernate implements DatabaseService, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(Hibernate.class.getCanonicalName());

	/**
	 * Null until afterPropertiesSet and again after destroy; both createEntityManager methods
	 * dereference it.
	 */
	private EntityManagerFactory factory;

	private final String pcUnitName;
	private final String jdbcDriverClassName;

	/**
	 * Single source of configuration: read when the factory is built and copied by exportSchema.
	 */
	private final Map<String, String> properties = new HashMap<>();

	/**
	 * Constructs hibrnates using specified database and connection configuration
	 *
	 * @param pcUnitName         the persistence unit name
	 * @param dbTypeString       the database type supported {@link HibernateDbType}
	 * @param jdbcConnectionString the JDBC connection URL
	 * @param userName			 the database username
	 * @param password			 the database password
	 */
	public Hibernate(String pcUnitName, String dbTypeString, String jdbcConnectionString, String userName, String password) {
		if (pcUnitName == null) {
			throw new IllegalArgumentException(
					"Persistence Unit name must be specified, it can not be null");
		}
		this.pcUnitName = pcUnitName;
		String driver;
		if (dbTypeString == null) {
			throw new IllegalArgumentException(
					"Database type must be specified, it can not be null");
		}
		try {
			// fromValue matches exactly and case-sensitively: pgsql selects org.postgresql.Driver
			// with PostgreSQL10Dialect, while PGSQL matches nothing and is taken as a driver class
			// name instead.
			HibernateDbType dbType = HibernateDbType.fromValue(dbTypeString);
			driver = dbType.getJdbcDriverClassName();
			properties.put("hibernate.dialect", dbType.getDialect());

		} catch (IllegalArgumentException e) {
			// It is not a predefined database type,
			// suppose that is a driver class name.
			driver = dbTypeString;
		}
		// For an unlisted type no hibernate.dialect entry is set, leaving the dialect to
		// Hibernate's own detection or to a later setProperty call.
		this.jdbcDriverClassName = driver;
		properties.put("hibernate.connection.driver_class", jdbcDriverClassName);

		// User name, password and URL are all required; any null one rejects construction with
		// IllegalArgumentException.
		if (userName != null) {
			properties.put("hibernate.connection.username", userName);
		} else {
			throw new IllegalArgumentException("Username can not be null!");
		}
		if (password != null) {
			properties.put("hibernate.connection.password", password);
		} else {
			throw new IllegalArgumentException("Password can not be null!");
		}
		if (jdbcConnectionString != null) {
			// the database connection url
			properties.put("hibernate.connection.url", jdbcConnectionString);

		} else {
			throw new IllegalArgumentException("A JDBC connection string must be specified, it can not be null.");
		}
	}

	@Override
	public EntityManager createEntityManager() {
		return factory.createEntityManager();
	}

	@Override
	public EntityManager createEntityManager(Map properties) {
		return factory.createEntityManager(properties);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// setup entity manager
		setupEntityManagerFactory();
	}

	private void setupEntityManagerFactory() {
		HmsHibernatePersistenceProvider hpp = new HmsHibernatePersistenceProvider();
		// Returns the builder Hibernate prepares for the named unit, or null; the override in
		// HmsHibernatePersistenceProvider makes this call reachable from here.
		EntityManagerFactoryBuilder emfb = hpp.getEntityManagerFactoryBuilderOrNull(pcUnitName, properties);
		// instanceof is false for null, so a missing unit and any builder type other than
		// Hibernate's implementation both end in PersistenceException.
		if (emfb instanceof EntityManagerFactoryBuilderImpl) {
			factory = emfb.build();
		} else {
			throw new PersistenceException("No Persistence provider for EntityManager named " + pcUnitName);
		}
	}

	@Override
	public void destroy() throws Exception {
		// Skips the work when the factory was never built or is already closed, so destroy may be
		// called more than once.
		if (factory != null) {
			log.debug("Closing entity manager factory...");
			try {
				factory.close();
			} catch (Exception e) {
				log.warn("Failed to close entity manager factory", e);
			} finally {
				// Cleared in finally so a failed close still leaves the service marked as
				// disposed.
				factory = null;
			}
		}
		log.debug("Hibernate Database Service disposal finished.");
	}

	/**
	 * Sets hibernates properties.
	 * @param key	The hibernate property name.
	 * @param value	The hibernate property value.
	 */
	public void setProperty(String key, String value) {
		// Entries affect the factory only if set before afterPropertiesSet builds it from the map;
		// exportSchema picks them up whenever it runs.
		properties.put(key, value);
	}

	/**
	 * Returns the hibernate property by specified name.
	 * @param key	The hibernate property name that must be returned.
	 * @return		The hibernate property will be returned for the specified by name
	 * 				property. If the specified property does not exists,
	 * 				<code>null</code> will be returned.
	 */
	public String  getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Returns the reference to all configured hibernate properties.
	 * @return	The reference to {@link Map} that holds the all configured hibernate properties.
	 */
	public Map<String, String> getProperties() {
		// Returns the live map, not a copy, so the caller's changes affect later factory builds
		// and schema exports.
		return properties;
	}


	/**
	 * Exports the database schema into the corresponding file.
	 * @param outputFile	The file that will hold the generated schema.
	 * @param delimiter		The delimiter that will be used in created SQL statements.
	 * @param format		If evaluated as TRUE, will format the generated SQL statements.
	 * @param script		Unused.
	 * @param export		Unused.
	 * @param justDrop		Specifies if the only drop SQL statements will be generated.
	 * @param justCreate	Specifies if the only create SQL statements will be generated.
	 */
	public void exportSchema(String outputFile, String delimiter, boolean format, boolean script, boolean export, boolean justDrop, boolean justCreate) {

		final String action;
		// justCreate takes precedence: with both flags true only create statements are written;
		// with both false the script drops and then recreates.
		if (justCreate) {
			action = "create";
		} else if (justDrop) {
			action = "drop";
		} else {
			action = "drop-and-create";
		}

		// Works on a copy so the export settings never enter the service's own property map.
		Map<String, String> schemaExportProps = new HashMap<>(properties);
		schemaExportProps.put("javax.persistence.schema-generation.create-source",           "metadata");
		schemaExportProps.put("javax.persistence.schema-generation.scripts.action",          action);
		schemaExportProps.put("javax.persistence.schema-generation.scripts.create-target",   outputFile);
		// The create and drop targets name the same file, so drop-and-create writes both kinds of
		// statements into outputFile.
		schemaExportProps.put("javax.persistence.schema-generation.scripts.drop-target",     outputFile);
		schemaExportProps.put("hibernate.hbm2ddl.delimiter",                                 delimiter);
		schemaExportProps.put("hibernate.format_sql",                                        Boolean.toString(format));

		// Runs through the standard Persistence bootstrap, independent of this service's factory.
		Persistence.generateSchema(pcUnitName, schemaExportProps);
	}
}
