/*
 * Builds one comparison fragment of the form "obj.field op value" for the where clause that
 * Filter.prepareStatement assembles. The constructor accepts only field names that the entity type
 * declares. statement() writes the operator exactly as given, so any string can be passed, not
 * just the constants below.
 */
package com.vmware.jvsl.persistence.entities;

/**
 * Simple compare condition with value
 * 
 */
public class CompareCondition extends EntityOperator implements Condition {

    public static final String GRATER_THAN = ">";
    public static final String GREATER_THAN_OR_EQUAL = ">=";
    public static final String EQUAL = "=";
    public static final String LESS_THAN = "<";
    public static final String LESS_THAN_OR_EQUAL = "<=";
    public static final String LIKE = "like";

    final private String operator;
    private String fieldName;
    private Object value;

    public CompareCondition(Class<? extends Object> type, String operator, String fieldName, Object value) {
        super(type);
        // hasField checks only the part before the first dot, so "address.city" passes whenever
        // "address" exists.
        if (hasField(fieldName)) {
            this.fieldName = fieldName;
            this.value = value;
            this.operator = operator;
        } else {
            throw new IllegalArgumentException("No such field " + fieldName + " found in type " + type.getCanonicalName());
        }
    }

    @Override
    public String statement(String objectName) {
        if (fieldName == null) {
            throw new IllegalStateException("No field name set.");
        }
        StringBuilder result = new StringBuilder();
        result.append(objectName + "." + this.fieldName + " " + operator + " ");
        // Text values are quoted; any other value is written by toString, e.g. age and 5 with ">="
        // give "obj.age >= 5".
        if (value instanceof CharSequence) {
            // single quotes are doubled to keep the value inside the string literal
            result.append("'" + value.toString().replace("'", "''") + "'");
        } else {
            result.append(value.toString());
        }
        return result.toString();
    }

    @Override
    public Class<?> getEntityType() {
        return this.type;
    }
}
