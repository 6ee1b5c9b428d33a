/*
 * Runs an embedded Apache Derby database as a Spring-managed DatabaseService that hands out
 * Hibernate-backed EntityManagers. The constructor only validates the names and fills the
 * Hibernate connection properties. afterPropertiesSet then opens a JDBC connection with
 * create=true so the database exists, and builds the EntityManagerFactory from those properties.
 * Both createEntityManager methods rely on that factory, so they work only between
 * afterPropertiesSet and destroy, which closes the factory and shuts down this database.
 */
package com.vmware.jvsl.persistence.impl;

import com.vmware.jvsl.persistence.DatabaseService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.hibernate.dialect.DerbyTenSevenDialect;
import org.hibernate.jpa.HibernatePersistenceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implementation of {@link DatabaseService} interface for embedded Apache Derby
 * database. Note that this implementation uses a Hibernate implementation of
 * {@link EntityManager}.
 *
 */
public class EmbeddedDerby implements DatabaseService, InitializingBean,
		DisposableBean {

	private static final String JDBC_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	private static final String DERBY_PROTOCOL = "jdbc:derby:";

	private static final String HIBERNATE_DIALECT_DERBY = "org.hibernate.dialect.DerbyTenSevenDialect";
	/**
	 * Derby resolves relative database names against the directory named by this system property.
	 */
	public static final String DERBY_HOME_PROPERTY_KEY = "derby.system.home";

	private EntityManagerFactory factory;
	private final String pcUnitName;
	private final String dbName;

	private final Properties hibernateProperties = new Properties();

	private static final Logger log = LoggerFactory.getLogger(EmbeddedDerby.class.getCanonicalName());

	/**
	 * Dialect variant that stores BOOLEAN columns as INTEGER and writes boolean literals as 1 and
	 * 0 to match.
	 */
	public static class DerbyDialect extends DerbyTenSevenDialect {

		public DerbyDialect() {
			registerColumnType(Types.BOOLEAN, "INTEGER");
		}

		@Override
		public String toBooleanValueString(boolean bool) {
			return bool ? "1" : "0";
		}
	}

	/**
	 * Creates new embedded derby database with specified persistence unit and
	 * derby database names.
	 * 
	 * @param pcUnitName
	 *            persistence unit name
	 * @param dbName
	 *            derby database name
	 */
	public EmbeddedDerby(String pcUnitName, String dbName) {
		if (pcUnitName == null) {
			throw new IllegalArgumentException(
					"Persistence Unit name must be scepcified it cannot be null");
		}
		if (dbName == null) {
			throw new IllegalArgumentException(
					"Database name must be scepcified it cannot be null");
		}
		this.pcUnitName = pcUnitName;
		this.dbName = dbName;

		// Hibernate connects with the plain URL, for example jdbc:derby:appdb for dbName appdb, so
		// the database must already exist when the factory is built; afterPropertiesSet makes sure
		// of that.
		hibernateProperties.put("hibernate.dialect", HIBERNATE_DIALECT_DERBY);
		hibernateProperties.put("hibernate.connection.driver_class", JDBC_DRIVER);

		// the database connection url
		String databaseConnectionURL = DERBY_PROTOCOL + dbName;
		hibernateProperties.put("hibernate.connection.url",
				databaseConnectionURL);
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

		// Database connection url
		String createDBSchemaURL = DERBY_PROTOCOL + dbName + ";create=true";

		// The create=true attribute makes Derby create the database if it is missing; the
		// connection is used for nothing else and is closed at once.
		Connection conn = DriverManager.getConnection(createDBSchemaURL);

		log.info("Connected to and created database " + dbName);
		conn.close();

		// setup entity manager
		setupEntityManagerFactory();

	}

	private void setupEntityManagerFactory() {
		HibernatePersistenceProvider hibernatePersistenceProvider = 
				new HibernatePersistenceProvider();
		factory = hibernatePersistenceProvider
				.createEntityManagerFactory(pcUnitName, hibernateProperties);
		// Under the JPA contract a provider returns null when it cannot handle the named unit, so
		// null is turned into an exception here.
		if (factory == null) {
			throw new PersistenceException(
					"No Persistence provider for EntityManager named "
							+ pcUnitName);
		}
	}

	@Override
	public void destroy() throws Exception {
		// Expects the factory built by afterPropertiesSet; closing it first releases Hibernate's
		// connections before the engine stops.
		factory.close();
		factory = null;
		try {
			// Derby signals a completed database shutdown by throwing SQLException, so reaching the
			// catch is the normal path and the error is only logged.
			DriverManager.getConnection(DERBY_PROTOCOL + dbName + ";shutdown=true");
		} catch (SQLException se) {
			log.warn(se.getMessage(), se);
		}
		log.info("Database " + dbName + " shutted down.");
	}

}
