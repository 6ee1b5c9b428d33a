/*
 * Spring JPA vendor adapter for Hibernate that substitutes its own dialect, changing how Spring
 * translates exceptions and prepares connections compared with the stock adapter.
 */
package com.vmware.jvsl.persistence.impl.hibernate;

import javax.persistence.PersistenceException;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;

public class HibernateJpaVendorAdapter extends org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter {

	/**
	 *
	 * Dialect which rethrows a PersistenceException untranslated and does not
	 * prepare JDBC connections.
	 *
	 */
	final class HMSHibernateJpaDialect extends HibernateJpaDialect {

		private static final long serialVersionUID = -7862634224755599744L;

		public HMSHibernateJpaDialect() {
			setPrepareConnection(false);
		}

		@Override
		public DataAccessException translateExceptionIfPossible(RuntimeException ex) {
			if (ex instanceof PersistenceException) {
				// Rethrowing instead of returning null or a DataAccessException lets JPA
				// exceptions reach callers in their original type.
				throw ex;
			}

			return super.translateExceptionIfPossible(ex);
		}
	}

	/**
	 * One dialect instance per adapter, returned in place of the superclass's.
	 */
	private HibernateJpaDialect jpaDialect = new HibernateJpaVendorAdapter.HMSHibernateJpaDialect();

	public HibernateJpaVendorAdapter() {
		super();
	}
	@Override
	public HibernateJpaDialect getJpaDialect() {
		return this.jpaDialect;
	}
}
