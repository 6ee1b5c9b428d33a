/*
 * Compares two generated JSON schema files and records every difference in a single
 * JsonSchemaDiffResult. Each file is read as a JSON array, and each element is indexed by its
 * alias, so types are matched by name rather than by position. Types found only in the old schema
 * become errors, and types found only in the new one become infos. Types present in both are
 * passed one by one to JsonSchemaTypeDiff with the same result object, so all findings collect in
 * one place.
 */
package com.vmware.jvsl.util.json.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSchemaDiff {

    protected static final Logger LOG =
            LoggerFactory.getLogger(JsonSchemaDiff.class.getName());

    public static JsonSchemaDiffResult diff(String oldFile, String newFile)
            throws JsonProcessingException, IOException {
        // Either call throws IllegalArgumentException when a file's top-level JSON is not an
        // array, and that happens before any result is built.
        ArrayNode oldSchema = loadJsonSchemaFromFile(oldFile);
        ArrayNode newSchema = loadJsonSchemaFromFile(newFile);

        final JsonSchemaDiffResult diff = new JsonSchemaDiffResult();

        // Extraction already writes alias errors into diff, so the result can hold errors even
        // when both type maps end up equal.
        final Map<String, JsonNode> oldSchemaTypes =
                extractJsonSchemaTypes(oldSchema, diff, JsonSchemaDiffResult.SchemaRef.OLD);
        final Map<String, JsonNode> newSchemaTypes =
                extractJsonSchemaTypes(newSchema, diff, JsonSchemaDiffResult.SchemaRef.NEW);

        final Set<String> oldSchemaTypeNames = oldSchemaTypes.keySet();
        final Set<String> newSchemaTypeNames = newSchemaTypes.keySet();

        // missing new type
        HashSet<String> missingOldTypeNames = new HashSet<String>(oldSchemaTypeNames);
        // Set difference, old minus new. For old {A,B} and new {B,C} this leaves {A}, a type the
        // new schema dropped, and that counts as an error.
        missingOldTypeNames.removeAll(new HashSet<String>(newSchemaTypeNames));
        if (!missingOldTypeNames.isEmpty()) {
            LOG.info("missingOldTypeNames: " + missingOldTypeNames);
            for (String typeName : missingOldTypeNames) {
                diff.addMissingTypeError(typeName);
            }
        }

        // new added types
        HashSet<String> newTypeNames = new HashSet<String>(newSchemaTypeNames);
        // Reverse difference, new minus old. In the same example it leaves {C}; new types are
        // reported as info only and do not raise the error count.
        newTypeNames.removeAll(new HashSet<String>(oldSchemaTypeNames));
        for (String type : newTypeNames) {
            diff.addNewTypeInfo(type);
        }

        // compare the properties of the types that are present in both old and new schema
        for (String type : newSchemaTypeNames) {
            // Skipping the new-only types leaves exactly the names found in both maps, so both get
            // calls below return non-null nodes.
            if (newTypeNames.contains(type)) {
                continue;
            }

            // compare types
            JsonSchemaTypeDiff.diff(
                    type,
                    oldSchemaTypes.get(type),
                    newSchemaTypes.get(type),
                    diff);
        }

        return diff;
    }

    public static ArrayNode loadJsonSchemaFromFile(String file)
            throws JsonProcessingException, IOException {

        // Try-with-resources closes the reader, and with it the file stream, on both the return
        // path and the fall-through path. The file is decoded as UTF-8.
        try (final InputStreamReader reader =
                new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode jsonNode = mapper.readTree(reader);
            if (jsonNode.isArray()) {
                return (ArrayNode) jsonNode;
            }
        }

        // Reached only when the parsed root is not an array, for example a single JSON object.
        throw new IllegalArgumentException("bad schema");
    }

    private static Map<String, JsonNode> extractJsonSchemaTypes(
            ArrayNode schema,
            JsonSchemaDiffResult result,
            JsonSchemaDiffResult.SchemaRef schemaRef) {
        // A later entry with the same alias replaces an earlier one, so a duplicated alias keeps
        // only the last node.
        final Map<String, JsonNode> types = new HashMap<>();
        final int size = schema.size();
        for (int i = 0; i < size; i++) {
            final JsonNode childNode = schema.get(i);

            JsonNode aliasNode = childNode.get(JsonSchemaGen.SCHEMA_PROP_ALIAS);
            if (aliasNode instanceof TextNode) {
                String alias = aliasNode.textValue();

                // The version/build entry that JsonSchemaGen writes first carries this alias. It
                // is not a type, so it is left out of the comparison.
                if (JsonSchemaGen.SCHEMA_OBJ_ALIAS.equals(alias)) {
                    continue;
                }

                types.put(alias, childNode);
            } else {
                // An entry without a text alias cannot be matched by name. It is reported by its
                // array index, for example "type#3", and left out of the map.
                result.addMissingSchemaPropertyError(
                        schemaRef,
                        "type#" + i, // path
                        null, // propName
                        JsonSchemaGen.SCHEMA_PROP_ALIAS); // schemaPropertyName
            }
        }
        return types;
    }
}
