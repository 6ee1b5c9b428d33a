package com.vmware.jvsl.persistence.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The filter encapsulates rules for filtering objects from a repository
 * based on a filtering criteria.
 * Multiple conditions are joined either by "AND" or by "OR" operators based
 * on the configured operator for the whole filter.
 * </p>
 * The Filter encapsulates rules for reading a set of objects based on a filtering condition.
 * 
 * @see Condition
 *
 */
public class Filter extends EntityOperator {

    @SuppressWarnings("unchecked")
	public final static List<String> ALL_FIELDS = Collections.emptyList();

    public static final String AND = "and";
    public static final String OR = "or";
    private static final String objectName = "obj";
    private List<Condition> conditions;
    private List<String> filteringFields;
    private String operator = AND;
    private Sorter orderByCaluse = null;

    public Filter(Class<? extends Object> type) {
        super(type);
        conditions = new ArrayList<Condition>();
        this.filteringFields = ALL_FIELDS;
    }

    public Filter(Class<? extends Object> type, String joiningOperator) {
        this(type);
        this.operator = joiningOperator;
    }

    public Filter(Class<? extends Object> type, String joiningOperator, String orderByField) {
        this(type, joiningOperator);
        this.setOrderByField(orderByField);
    }

    public void setSorter(Sorter newSorter) {
        if (newSorter.type.equals(this.type)) {
            orderByCaluse = newSorter;
        } else {
            throw new IllegalArgumentException("The provider sorter is for type " + newSorter.type.getCanonicalName()
                    + " and cannot be handled by a filter for type " + this.type.getCanonicalName());
        }
    }

    /**
     * Set the fields which will be filtered from the persistence.
     * If this method is not called or if it is called with the Empty list,
     * then all field of the type will be read.
     * @param fields is the list of field names to filter
     */
    public void setFilteringFields(List<String> fields) {
        for (String field : fields) {
            if (!hasField(field)) {
                this.throwNoSuchFieldException(field);
            }
        }
        this.filteringFields = new ArrayList<String>(fields.size());
        filteringFields.addAll(fields);
    }

    public void addCondition(Condition cond) {
        if (cond.getEntityType().equals(this.type)) {
            conditions.add(cond);
        } else {
            throw new IllegalArgumentException("The provider condition is for type " + cond.getEntityType().getCanonicalName()
                    + " and cannot be handled by a filter for type " + this.type.getCanonicalName());
        }

    }

    public final void setOrderByField(String orderByField) {
        if (hasField(orderByField)) {
            orderByCaluse = new Sorter(type);
            orderByCaluse.addField(orderByField);
        } else {
            this.throwNoSuchFieldException(orderByField);
        }
    }

    public String prepareStatement() {
        StringBuilder resultQuery = new StringBuilder();

        // Part 1 The SELECT part;
        resultQuery.append("select ");
        if (filteringFields == ALL_FIELDS || filteringFields.isEmpty()) {
            resultQuery.append(objectName + " ");
        } else {
            for (int i = 0; i < filteringFields.size() - 1; i++) {
                resultQuery.append(objectName + "." + filteringFields.get(i) + ", ");
            }
            resultQuery.append(objectName + "." + filteringFields.get(filteringFields.size() - 1) + " ");
        }

        // Part 2. The FROM part
        resultQuery.append("from " + type.getCanonicalName() + " " + objectName);

        // Part 3 The WHERE part
        if (!conditions.isEmpty()) {
            resultQuery.append(" where");

            int i = 0;
            for (; i < conditions.size(); i++) {
            	Condition cond = conditions.get(i);
                resultQuery.append( " " + cond.statement(objectName));
                if (i != conditions.size() - 1) {
                    resultQuery.append(" " + this.operator);
                }
            }
        }

        // Part 4 The optional ORDER BY part
        if (orderByCaluse != null) {
            resultQuery.append(orderByCaluse.prepareOrderBy(objectName));
        }

        return resultQuery.toString();
    }
}
