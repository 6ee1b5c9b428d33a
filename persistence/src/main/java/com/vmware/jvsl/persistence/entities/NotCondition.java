/*
 * Negates a wrapped condition by prefixing "not " to its fragment, and reports the wrapped
 * condition's entity type so Filter accepts it.
 */
package com.vmware.jvsl.persistence.entities;

public class NotCondition implements Condition {

	private Condition cond;

	public NotCondition(Condition condition) {
		cond = condition;
	}

	@Override
	public String statement(String objectName) {
		return "not " + cond.statement(objectName);
	}

	@Override
	public Class<?> getEntityType() {
		return cond.getEntityType();
	}

}
