/*
 * Collects the findings of a schema comparison as an ordered list of Error, Warn and Info entries.
 * Each entry carries a machine-readable code and a human-readable text. Every add method builds
 * both strings from its arguments and appends one entry; the error and warning adders also
 * increment a counter, while the info adders do not. Callers compare the codes as sets against
 * expected codes through the get*Codes methods, and toString renders the texts one per line.
 */
package com.vmware.jvsl.util.json.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JsonSchemaDiffResult {

    /**
     * Marks which schema a finding belongs to. name() is written into codes, and its lower-case
     * form into texts.
     */
    enum SchemaRef {
      OLD,
      NEW
    };

    /**
     * The prefix is the severity label that toString prints. The code identifies the finding and
     * the text describes it.
     */
    public static abstract class Log {
        final String text;
        final String code;
        final String prefix;
        public Log(String code, String text, String prefix) {
            super();
            this.code = code;
            this.text = text;
            this.prefix = prefix;
        }

        public String getCode() {
            return code;
        }

        String getPrefix() {
           return prefix;
        }
    }

    public static class Warn extends Log {
        public Warn(String code, String text) {
            super(code, text, "WARN");
        }
    }

    public static class Info extends Log {
        public Info(String code, String text) {
            super(code, text, "INFO");
        }
    }

    public static class Error extends Log {
        public Error(String code, String text) {
            super(code, text, "ERROR");
        }
    }

    /**
     * Kept in insertion order, which is the order toString prints.
     */
    private List<Log> logs = new ArrayList<>();

    /**
     * Incremented by every add*Error method; Info entries never change either counter.
     */
    private int errors;

    private int warns;

    public void addPropertyTypeChangeError(
            String path,
            String propName,
            String oldType,
            String newType) {
        // Code example: path "Foo", property "size" and types "number" and "string" give
        // "PropertyTypeChangeError{Foo.size:[number]/[string]}".
        logs.add(new Error(
                "PropertyTypeChangeError{"
                        + path
                        + "."
                        + propName
                        + ":["
                        + oldType
                        + "]/["
                        + newType
                        +"]}",
                "bad new schema: property [" + propName + "] in " + path
                        + " has different type: old [" + oldType + "] vs new [" + newType + "]"));
        errors++;
    }

    public void addMissingPropertyError(String path, String propName) {
        // The missing side is always the new schema, so the code is fixed to NEW, for example
        // "MissingPropertyError{NEW/Foo.size}".
        logs.add(
                new Error(
                        "MissingPropertyError{"
                                + SchemaRef.NEW
                                + "/"
                                + path
                                + "."
                                + propName
                                + "}",
                        "bad new schema: property [" + propName + "] missing in " + path));
        errors++;
    }

    public void addMissingTypeError(String typeName) {
        logs.add(
                new Error(
                        "MissingTypeError{"
                                + SchemaRef.NEW
                                + "/"
                                + typeName
                                + "}",
                        "bad new schema: type [" + typeName + "] is missing"));
        errors++;
    }

    public void addMissingSchemaPropertyError(
            SchemaRef schema,
            String path,
            String propName,
            String schemaPropertyName) {
        // A null propName leaves the property part out of both strings. For example, OLD,
        // "type#3", null and "@alias" give the code
        // "MissingSchemaPropertyError{OLD/type#3:@alias}" and the text "bad old schema: missing
        // [@alias] in type#3".
        logs.add(
                new Error(
                        "MissingSchemaPropertyError{"
                                + schema.name()
                                + "/"
                                + path
                                + (propName != null ? ("." + propName) : "")
                                + ":"
                                + schemaPropertyName
                                + "}",
                        "bad " + schema.name().toLowerCase() +" schema: missing [" + schemaPropertyName + "] "
                                + (propName != null ? ("for property [" + propName + "] ") : "")
                                + "in " + path));
        errors++;
    }

    public void addMissingSchemaNodeError(
            SchemaRef schema,
            String path,
            String schemaNodeName) {
        // The code has the form schema/path:node, for example
        // "MissingSchemaNodeError{NEW/Foo:items}".
        logs.add(
                new Error(
                        "MissingSchemaNodeError{"
                                + schema.name()
                                + "/"
                                + path
                                + ":"
                                + schemaNodeName
                                + "}",
                        "bad " + schema.name().toLowerCase() +" schema: missing node [" + schemaNodeName + "] "
                                + "in " + path));
        errors++;
    }

    public void addMappingChangeWarn(
            String path,
            String propName,
            String schemaPropertyName,
            String oldValue,
            String newValue) {
        // A null propName marks a type-level change, and the code then reads like
        // "MappingChangeWarn{Foo/@class:[a.X]/[b.X]}". Only the warning counter is raised.
        logs.add(
                new Warn(
                        "MappingChangeWarn{"
                                + path
                                + (propName != null ? ("." + propName) : "")
                                + "/"
                                + schemaPropertyName
                                + ":["
                                + oldValue
                                + "]/["
                                + newValue
                                + "]}",
                        (propName != null ? ("Property [" + propName + "] in ") : "Type [") + path
                                + "] has different " + schemaPropertyName + " : old [" + oldValue
                                + "] vs new [" + newValue + "]"));
        warns++;
    }

    /**
     * Info only, so neither counter changes.
     */
    public void addNewTypeInfo(String typeName) {
        logs.add(new Info(
                "NewTypeInfo{" + typeName + "}",
                "[" + typeName + "] is a new type"));
    }

    public void addNewTypePropertiesInfo(String path, String propName) {
        logs.add(new Info(
                "NewTypePropertyInfo{[" + path + "]:" + propName + "}",
                "New property [" + propName + "] found in " + path));
    }

    /**
     * Returns the live list. Entries added through it show up in later code sets and in toString,
     * but they do not change the counters.
     */
    public List<Log> getLogs() {
        return logs;
    }

    public int getErrorCount() {
        return errors;
    }

    public int getWarnCount() {
        return warns;
    }

    /**
     * Codes of Error entries only; warnings and infos are left out.
     */
    public Set<String> getErrorCodes() {
        return getFilteredCodes(Error.class);
    }

    /**
     * Log.class is assignable from every entry class, so this returns the codes of all severities.
     */
    public Set<String> getCodes() {
        return getFilteredCodes(Log.class);
    }

    /**
     * Each call builds a fresh set. Duplicate codes collapse into one element, and null codes are
     * skipped.
     */
    private Set<String> getFilteredCodes(Class<? extends Log> allowedLogType) {
        final Set<String> result = new HashSet<>();
        for (Log log : logs) {
            if (allowedLogType.isAssignableFrom(log.getClass())) {
                if (log.getCode() != null) {
                    result.add(log.getCode());
                }
            }
        }
        return result;
    }

    public Set<String> getUnexpectedCodes(Set<String> expectedCodes) {
        return getUnexpectedCodes(getCodes(), expectedCodes);
    }

    public Set<String> getMissingCodes(Set<String> expectedCodes) {
        return getMissingCodes(getCodes(), expectedCodes);
    }

    public Set<String> getUnexpectedErrorCodes(Set<String> expectedCodes) {
        return getUnexpectedCodes(getErrorCodes(), expectedCodes);
    }

    public Set<String> getMissingErrorCodes(Set<String> expectedCodes) {
        return getMissingCodes(getErrorCodes(), expectedCodes);
    }

    /**
     * Codes that were produced but not expected. For codes {A,B} and expected {B,C} this gives
     * {A}. The in-place removal only touches the fresh set that getFilteredCodes built for this
     * call.
     */
    private Set<String> getUnexpectedCodes(Set<String> codes, Set<String> expectedCodes) {
        codes.removeAll(expectedCodes);
        return codes;
    }

    /**
     * Expected codes that were not produced. The copy leaves the caller's set unchanged. For codes
     * {A,B} and expected {B,C} this gives {C}.
     */
    private Set<String> getMissingCodes(Set<String> codes, Set<String> expectedCodes) {
        Set<String> result = new HashSet<>(expectedCodes);
        result.removeAll(codes);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final int size = logs.size();
        // Each entry becomes "PREFIX: text". Entries are joined by CRLF with no trailing line
        // break, and an empty result gives an empty string.
        for (int i = 0; i < size; i++) {
            final Log log = logs.get(i);
            sb.append(log.getPrefix()).append(": ");
            sb.append(log.text);
            if (i + 1 < size) {
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }
}
