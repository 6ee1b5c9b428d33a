package com.vmware.jvsl.persistence.entities;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A sorter sorts result objects in a ascending or descending order of some
 * specific filed.
 * 
 * A Sorter object can be used to create sorter cluases (as order by in JPQl). 
 * </p>
 * The Sorter is a map of field names to their sort order (ascending or descending)
 * 
 */
public class Sorter extends EntityOperator implements Map<String, Sorter.Order> {

	public static enum Order {
		ASC {
			@Override
			public String toString() {
				return "asc";
			}
		},

		DESC {
			@Override
			public String toString() {
				return "desc";
			}
		}
	}

	private Map<String, Order> fields = new LinkedHashMap<String, Order>();

	public Sorter(Class<? extends Object> type) {
		super(type);
	}

	/**
	 * Adds a field to be sorted.
	 * @param field is the name of the field to be sorted
	 * @param order is the sorting order for this field ascending or descending. If order == null then ascending
	 * is assumed.
	 * @returns the previous order for the same field or null if this field is not configured
	 */
	public Order addField(String field, Order order) {
		assert (field != null);
		if (this.hasField(field)) {
			return fields.put(field, order);
		} else {
			this.throwNoSuchFieldException(field);
		}
		return null;
	}

	/**
	 * Adds a new field to be sorted. The sorting order
	 * will be ascending
	 * 
	 * @param field
	 *            name of the field for ascending ordering
	 */
	public void addField(String field) {
		addField(field, null);
	}

	/**
	 * Do not use other methods to build ordering fields, but addField
	 */
	public String prepareOrderBy(String objectName) {
		if (fields.isEmpty()) {
			return "";
		} else {
			StringBuilder result = new StringBuilder();

			result.append(" order by ");
			Iterator<String> iter = fields.keySet().iterator();

			while (iter.hasNext()) {
				String currentField = iter.next();
				result.append(objectName + "." + currentField);
				Order order = fields.get(currentField);
				if (order != null) {
					result.append(" " + order);
				}
				if (iter.hasNext()) {
					result.append(", ");
				}
			}

			return result.toString();
		}
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsKey(Object key) {
		return fields.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return fields.containsValue(value);
	}

	@Override
	public Set<Entry<String, Order>> entrySet() {
		return Collections.unmodifiableSet(fields.entrySet());
	}

	@Override
	public Order get(Object key) {
		return fields.get(key);
	}

	@Override
	public boolean isEmpty() {
		return fields.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		return Collections.unmodifiableSet(fields.keySet());
	}

	@Override
	public Order put(String key, Order value) {
		return addField(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Order> m) {
		for (Entry<? extends String, ? extends Order> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Order remove(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return fields.size();
	}

	@Override
	public Collection<Order> values() {
		return Collections.unmodifiableCollection(fields.values());
	}
}
