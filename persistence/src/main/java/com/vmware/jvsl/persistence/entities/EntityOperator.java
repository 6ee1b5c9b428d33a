package com.vmware.jvsl.persistence.entities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * Basic abstract class of classes operating with some persistent Entity.
 * This class prepare the environment by revealing Entity informations to other Entity
 * operators as {@link Filter} and {@link Sorter} as well as checking that operated
 * Entity fields exist.
 * 
 */
public abstract class EntityOperator {

	protected final Class<? extends Object> type;

	/**
	 * 
	 * Check if this class represents an Entity
	 * 
	 * @param type
	 *            is class to be checked if it is an entity class
	 * @return is it Entity class
	 */
	private static boolean isEntity(Class<? extends Object> type) {

		Entity anno = type.getAnnotation(Entity.class);
		return anno != null;
	}

	private Map<String, Field> fieldsMap = new HashMap<String, Field>();
	private String idColumnName;

	/**
	 * Constructs this operator with a specific entity type to be operating with.
	 * 
	 * @param type
	 *            is the type of the entity to operate with.
	 */
	protected EntityOperator(Class<? extends Object> type) {
		if (!isEntity(type)) {
			throw new IllegalArgumentException("Cannot create Entity adapter for type: " + type.getCanonicalName()
					+ ". It is not annotated as javax.persistence.Entity");
		}
		this.type = type;
		buildPropertyMap();
		setIdColumnName();
	}

	public String getIdColumnName() {
		return idColumnName;
	}

	public Class<? extends Object> getType() {
		return type;
	}

	/**
	 * Chain name field is property chain, separated by dots.
	 * 
	 * @param name
	 *            field name
	 * @return true, if the field with the specified name is available in the
	 *         type.
	 */
	public boolean hasField(String name) {
		String splited[] = name.split("\\.");
		return fieldsMap.containsKey(splited[0]);
	}

	/**
	 * 
	 * Return a name of a column corresponding to a field name.
	 * 
	 * @param fieldName
	 *            name of the field.
	 * @return column name of the type of entity managed by this operator/Operator
	 *         corresponding to the field with the given name.
	 */
	public String getColumnName(String fieldName) {

		String result = fieldName;
		Field f = fieldsMap.get(fieldName);
		if (f == null) {
			result = null;
		} else if (f.isAnnotationPresent(Column.class)) {
			Column anno = f.getAnnotation(Column.class);
			if ((anno.name() != null) && (anno.name().trim().length() > 0)) {
				result = anno.name();
			}
		}
		return result;
	}

	/*
	 * Build map of field name to field of Class, specified in constructor.
	 */
	private void buildPropertyMap() {

		List<Field> fields = extractDeclaredFields(type);
		for (Field f : fields) {
			fieldsMap.put(f.getName(), f);
		}
	}

	private void setIdColumnName() {
		Collection<Field> fields = fieldsMap.values();
		for(Field f : fields) {
			if (f.isAnnotationPresent(Id.class))
				idColumnName = getColumnName(f.getName());
		}
	}
	
	/**
	 * Returns all field from type and from its superclasses.
	 * 
	 * @param type
	 *            class, from which to extract fields.
	 * @return List of the fields of the class for all super classes up to
	 *         {@link Object}.
	 */
	private static List<Field> extractDeclaredFields(Class<? extends Object> type) {

		if ((type == null) || (type.equals(Object.class))) {
			return new ArrayList<Field>();
		}
		List<Field> result = extractDeclaredFields(type.getSuperclass());
		Field[] fields = type.getDeclaredFields();
		for (Field f : fields) {
			int modifiers = f.getModifiers();
			if (!f.isAnnotationPresent(Transient.class) && !Modifier.isTransient(modifiers)) {
				result.add(f);
			}
		}
		return result;
	}

	protected void throwNoSuchFieldException(String fieldName) throws IllegalArgumentException {
		throw new IllegalArgumentException("No such field " + fieldName + " present in type " + type.getCanonicalName());
	}
}
