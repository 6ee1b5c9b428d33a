/*
 * Enumerates the database types that Hibernate can be configured for by name. Each constant
 * carries the name users supply, the JDBC driver class, the Hibernate dialect class and a sample
 * connection URL. Hibernate's constructor resolves its type argument through fromValue and copies
 * the driver and dialect into its connection properties. toString returns the same name that
 * fromValue matches, so a constant's string form maps back to it.
 */
package com.vmware.jvsl.persistence.impl;

/**
 *	{@link com.vmware.jvsl.persistence.DatabaseService}	implementation requires several
 * 	hibernate configuration to be set up for making correct database connection. This configuration depends on
 * 	database type and other credentials. 
 * 
 * 	Current class describes concrete types of supported database that must utilize database service. 
 * 	This class hold information about: 
 * 
 * 			<ul>
 * 				<li>database type that is well known to hibernate provider. </li>
 * 				<li>JDBC driver class name that is needed for accessing database.</li>
 * 				<li>Hibernate dialect that is required for the correct database usage.</li>
 *				<li>Mock JDBC URL that may be used for testing that the current definition is supported.</li>
 *			</ul>
 * 
 * 	<b>Note:</b> As the {@link Hibernate} instance is used for creating an {@link javax.persistence.EntityManager}
 * 	vendor specific declaration must be used for database type configuration.  
 * 	
 * @invariant dbType != null
 * @invariant dialect != null
 * @invariant jdbcDriverClassName != null
 * @invariant mockJdbcUrl != null
 *
 */
public enum HibernateDbType {
	/**
	 * Oracle and SQL Server use this package's dialect subclasses, which add NVARCHAR mappings;
	 * PostgreSQL uses a stock Hibernate dialect. Arguments follow constructor order: name, driver,
	 * dialect, URL.
	 */
	ORACLE("Oracle", "oracle.jdbc.driver.OracleDriver", "com.vmware.jvsl.persistence.impl.hibernate.Oracle10gDialect", "jdbc:oracle:thin:@localhost:1521:XE"),
	MS_SQL_SERVER("SQLServer", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "com.vmware.jvsl.persistence.impl.hibernate.SQLServerDialect", "jdbc:sqlserver://localhost:1433;database=MOCKDB;loginTimeout=1"),
	PGSQL("pgsql", "org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL10Dialect", "jdbc:postgresql:mockdb");
	
	/**
	 * Exact, case-sensitive key that fromValue compares against.
	 */
	private final String dbType;

	private final String dialect;

	private final String jdbcDriverClassName;

	private final String mockJdbcUrl;

	
	HibernateDbType(String dbType, String jdbcDriverClassName, String dialect, String mockJdbcUrl) {
		this.dbType = dbType;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.dialect = dialect;
		this.mockJdbcUrl = mockJdbcUrl;
	}


	/**
	 * Returns the hibernate dialect required for the hibernate to behave with database correctly.
	 * 
	 * @return	the hibernate dialect for the concrete database.
	 */
	public String getDialect() {
		return dialect;
	}

	/**
	 * JDBC driver class name that is used by database. Basing on this parameter
	 * corresponding driver from driver library is instantiated. 
	 * 
	 * 	<b>Example: </b> The MSSQL server has "com.microsoft.sqlserver.jdbc.SQLServerDriver" driver class name. 
	 * @return	the JDBC driver class name for the concrete database.
	 */
	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	/**
	 * Returns the sample JDBC URL string that may be used for testing the 
	 * database connection using current JDBC driver. 
	 *
	 * @return		The mock JDBC URL string that may be used for testing database connections.
	 */
	public String getMockJdbcUrl() {
		return mockJdbcUrl;
	}

	/**
	 * Returns the {@link HibernateDbType} enum instance that corresponds to the specified <code>dbType</code> string.
	 * 
	 * @param dbType	The database type value, string representation of database type.
	 * 
	 * @return			The enum instance corresponds to the specified database type.
	 */
	public static HibernateDbType fromValue(String dbType) {
		// Linear scan over the constants; a null argument matches none, since equals(null) is
		// false, and ends in the exception below with 'null' in the message.
		for (HibernateDbType value : HibernateDbType.values()) {
			if (value.dbType.equals(dbType)) {
				return value;
			}
		}
		// Hibernate catches this exception to treat the string as a driver class name instead.
		throw new IllegalArgumentException("Unsupported database type '" + dbType + "'.");
	}

	/** @return	the database type string representation. */
	@Override
	public String toString() {
		return dbType;
	}
}
