/*
 * Builds a JSON schema document for a set of classes and returns it as pretty-printed text.
 * Jackson generates a schema for each class, and the code then walks each schema's properties
 * recursively. It annotates the object nodes it reaches with the Java class name, the class's
 * alias from the supplied map and, for parameterized fields, the type arguments. The output array
 * starts with a version/build entry aliased "@schema", followed by one schema per class, which is
 * the layout JsonSchemaDiff reads back. A LinkedList path is pushed and popped during the walk
 * only to name the location in error messages.
 */
package com.vmware.jvsl.util.json.schema;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.jsonschema.JsonSchema;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;

public class JsonSchemaGen {

    protected static final Logger LOG =
            LoggerFactory.getLogger(JsonSchemaGen.class.getName());

    /**
     * Marker keys written into the Jackson-generated nodes by enrichSchemaObject; the alias key is
     * also what JsonSchemaDiff indexes types by.
     */
    public static final String SCHEMA_PROP_CLASS = "@class";

    public static final String SCHEMA_PROP_CLASS_PARAMS = "@class-params";

    public static final String SCHEMA_PROP_ALIAS = "@alias";

    /**
     * Keys and type values read from Jackson's generated schema. The walk only descends into
     * properties typed object or array.
     */
    public static final String SCHEMA_PROP_PROPERTIES = "properties";

    public static final String SCHEMA_PROP_TYPE = "type";

    public static final String SCHEMA_PROP_ITEMS = "items";

    public static final String SCHEMA_TYPE_OBJECT = "object";

    public static final String SCHEMA_TYPE_ARRAY = "array";

    public static final String SCHEMA_TYPE_NUMBER = "number";

    public static final String SCHEMA_TYPE_STRING = "string";

    public static final String SCHEMA_TYPE_BOOLEAN = "boolean";

    public static final String SCHEMA_TYPE_NULL = "null";

    /**
     * Alias of the leading version/build entry, which JsonSchemaDiff skips when it indexes types.
     */
    public static final String SCHEMA_OBJ_ALIAS = "@schema";

    public static final String SCHEMA_OBJ_VER = "version";

    public static final String SCHEMA_OBJ_BUILD = "build";

    private final String version;
    private final String buildNumber;
    private final Map<String, String> classNameToAliasMap;
    /**
     * One mapper serves schema generation, bean introspection in findField and the final
     * serialization.
     */
    private ObjectMapper mapper;

    private JsonSchemaGen(
            String version,
            String buildNumber,
            Map<String, String> classNameToAliasMap) {
        this.version = version;
        this.buildNumber = buildNumber;
        this.classNameToAliasMap = classNameToAliasMap;
        this.mapper = new ObjectMapper();
        this.mapper.configure(MapperFeature.USE_STATIC_TYPING, true);
    }

    /**
     * The constructor is private, so each call creates its own generator and mapper.
     */
    public static String genSchema(
            String version,
            String buildNumber,
            Map<String, String> classNameToAliasMap)
                    throws ClassNotFoundException, JsonGenerationException, IOException,
                    NoSuchFieldException, SecurityException  {
        final JsonSchemaGen gen = new JsonSchemaGen(version, buildNumber, classNameToAliasMap);

        // generate schema
        final ArrayNode mainNode = gen.genSchemaImpl();
        return gen.mapper.writer(new DefaultPrettyPrinter()).writeValueAsString(mainNode);
    }

    private ArrayNode genSchemaImpl()
            throws ClassNotFoundException, JsonGenerationException, IOException, NoSuchFieldException,
            SecurityException {
        final ArrayNode mainNode = mapper.createArrayNode();

        // The info entry is added first, so it always precedes the class schemas in the output
        // array.
        mainNode.add(createSchemaInfo(mapper, version, buildNumber));

        for (Map.Entry<String, String> entry : classNameToAliasMap.entrySet()) {
            // Generate schema using jackson
            String className = entry.getKey();
            // Throws ClassNotFoundException for a key that is not a loadable class name. The order
            // of the class schemas follows the map's iteration order.
            Class<?> clazz = Class.forName(className);
            LOG.info("className:" + className);
            final JsonSchema jsonSchema = mapper.generateJsonSchema(clazz);
            final ObjectNode schemaNode = jsonSchema.getSchemaNode();
            // Root of the error path. Entries added below make it read like [com.x.Foo,
            // properties, bar, properties].
            LinkedList<Object> path = new LinkedList<Object>();
            path.add(className);
            enrichSchemaObject(path, schemaNode, clazz, null);
            mainNode.add(schemaNode);
        }

        return mainNode;
    }

    /**
     * Writes the markers for one node. For example, type arguments String and Integer give
     * "java.lang.String,java.lang.Integer". A non-Class argument such as List<String> is written
     * by its toString, "java.util.List<java.lang.String>". A class with no entry in the alias map
     * gets no alias key.
     */
    private void enrichSchemaObject(ObjectNode node, String className, Type clazzParameterTypes[]) {

        // add class name marker
        node.put(SCHEMA_PROP_CLASS, className);

        // add alias marker
        String alias = classNameToAliasMap.get(className);
        if (alias != null) {
            node.put(SCHEMA_PROP_ALIAS, alias);
        }

        if (clazzParameterTypes != null) {
            // add class parameters marker (comma-separated)
            StringBuilder sb = new StringBuilder();
            int size = clazzParameterTypes.length;
            for (int i = 0; i < size; i++) {
                Type t = clazzParameterTypes[i];
                if (t instanceof Class) {
                    sb.append(((Class<?>) t).getName());
                } else {
                    sb.append(t);
                }
                if (i + 1 < size) {
                    sb.append(',');
                }
            }
            node.put(SCHEMA_PROP_CLASS_PARAMS, sb.toString());
        }
    }

    /**
     * Recursive walk. It marks this node, then handles each property: one typed object gets a
     * recursion with the field's declared class; one typed array has its property marked with the
     * container class, then recurses into its items node with the element class. Properties of any
     * other type are left unmarked.
     */
    private void enrichSchemaObject(
            LinkedList<Object> path,
            ObjectNode node,
            Class<?> clazz,
            Type clazzParameterTypes[]) throws NoSuchFieldException, SecurityException {

        String className = clazz.getName();
        enrichSchemaObject(node, className, clazzParameterTypes);

        // check "object" type
        JsonNode propertiesNode = node.get(SCHEMA_PROP_PROPERTIES);
        // A node without a properties child gets the markers only, and the walk stops there.
        if (propertiesNode == null) {
            return;
        }

        // Pushed here and popped at the end, so sibling properties all see the same path.
        path.add(SCHEMA_PROP_PROPERTIES);

        Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields();

        while (fields.hasNext()) {

            Map.Entry<String, JsonNode> entry = fields.next();
            String propertyName = entry.getKey();
            JsonNode propertyNode = entry.getValue();

            JsonNode propertyTypeNode = propertyNode.get(SCHEMA_PROP_TYPE);
            // Every property node must declare a type; a missing type aborts the whole generation.
            if (propertyTypeNode == null) {
                throw new IllegalArgumentException(path.toString()
                        + " : missing " + SCHEMA_PROP_TYPE + " node");
            }

            String type = propertyTypeNode.textValue();
            if (SCHEMA_TYPE_OBJECT.equals(type)) {
                Class<?> fieldType = null;
                Type parameterTypes[] = null;
                try {
                    // When no field matches the property, findField returns null and
                    // requireNonNull throws. The catch below rewraps that failure with the current
                    // path.
                    final Field field = Objects.requireNonNull(findField(clazz, propertyName));
                    fieldType = field.getType();
                    final Type gType = field.getGenericType();
                    // Only parameterized fields pass type arguments on. For example, Map<String,
                    // Bar> records both arguments, while a raw field records none.
                    if (gType instanceof ParameterizedType) {
                        ParameterizedType pType = (ParameterizedType) gType;
                        parameterTypes = pType.getActualTypeArguments();
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException(path.toString()
                            + " : failed to obtain field [" + propertyName + "] info from " + className);
                }
                path.add(propertyName);
                enrichSchemaObject(path, (ObjectNode) propertyNode, fieldType, parameterTypes);
                path.removeLast();
            } else if (SCHEMA_TYPE_ARRAY.equals(type)) {
                Class<?> arrayItemsType = null;
                Class<?> arrayType = null;
                try {
                    final Field field = Objects.requireNonNull(findField(clazz, propertyName));
                    arrayType = field.getType();
                    // A Java array yields its component type directly, so Bar[] gives Bar.
                    if (arrayType.isArray()) {
                        arrayItemsType = arrayType.getComponentType();
                    } else {
                        final Type gType = field.getGenericType();
                        if (gType instanceof ParameterizedType) {
                            ParameterizedType pType = (ParameterizedType) gType;
                            // For a collection the first type argument is the element type.
                            // List<Bar> gives Bar, and List<Map<String, Bar>> gives the raw Map.
                            Type parameterType = pType.getActualTypeArguments()[0];
                            if (parameterType instanceof ParameterizedType) {
                                arrayItemsType = (Class<?>)((ParameterizedType) parameterType).getRawType();
                            } else if (parameterType instanceof Class) {
                                arrayItemsType = (Class<?>) parameterType;
                            } else {
                                // A type variable or wildcard gives the class it stands for in
                                // this class, else its bound: List<? extends Bar> gives Bar.
                                arrayItemsType = ResolvableType.forField(field, clazz).getGeneric(0)
                                        .resolve(Object.class);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException(path.toString()
                            + " : failed to obtain field [" + propertyName + "] info from " + className);
                }
                // The array property itself is marked with the container class, such as
                // java.util.List, and without type parameters.
                enrichSchemaObject((ObjectNode) propertyNode, arrayType.getName(), null);
                JsonNode itemsNode = propertyNode.get(SCHEMA_PROP_ITEMS);
                if (itemsNode == null) {
                    throw new IllegalArgumentException(path.toString()
                            + " : failed to obtain " + SCHEMA_PROP_ITEMS + " node");
                }
                path.add(propertyName);
                // Items are walked with null type arguments, so a generic element class gets no
                // parameter marker.
                enrichSchemaObject(path, (ObjectNode) itemsNode, arrayItemsType, null);
                path.removeLast();
            }
        }
        path.removeLast();
    }

    /**
     * Maps a JSON property name to the Java field behind it, using Jackson's serialization view of
     * the class, so a renamed property resolves to its internal field name. Spring's findField
     * then looks that name up in the class and its superclasses. Returns null when no property
     * matches.
     */
    private Field findField(Class<?> clazz, String jsonPropertyName) {
        BeanDescription beanDesc = mapper.getSerializationConfig()
                .getClassIntrospector()
                .forSerialization(
                        mapper.getSerializationConfig(),
                        mapper.getSerializationConfig().constructType(clazz),
                        null);
        List<BeanPropertyDefinition> props = beanDesc.findProperties();
        for (BeanPropertyDefinition prop : props) {
            if (prop.getName().equals(jsonPropertyName)) {
                final String classFieldName = prop.getInternalName();
                return ReflectionUtils.findField(clazz, classFieldName);
            }
        }
        return null;
    }

    private static ObjectNode createSchemaInfo(
            ObjectMapper mapper,
            String version, String buildNumber) {
        final ObjectNode result = mapper.createObjectNode();
        // Version and build are written exactly as given, next to the "@schema" alias.
        result.put(SCHEMA_PROP_ALIAS, SCHEMA_OBJ_ALIAS);
        result.put(SCHEMA_OBJ_VER, version);
        result.put(SCHEMA_OBJ_BUILD, buildNumber);
        return result;
    }

}
