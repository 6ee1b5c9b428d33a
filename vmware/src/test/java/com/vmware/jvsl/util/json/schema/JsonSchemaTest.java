/*
 * Generates JSON schemas from Java classes and diffs two generated schema files. genSchema takes
 * two version-like strings and a map from class name to schema name, and returns a JSON array
 * whose element at index 1 holds the mapped type's schema. The V1 and V2 types change in known
 * ways, so each diff test can assert the exact set of codes and the error count. One test writes
 * the old and new schema to temporary files, since JsonSchemaDiff.diff reads file paths.
 */
package com.vmware.jvsl.util.json.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JsonSchemaTest {

   /**
    * V1 to V2: order id turns from int into String, note is removed, extra is added, and a line
    * loses qty.
    */
   public static class LineV1 {
      public String sku;
      public int qty;
   }

   public static class OrderV1 {
      public int id;
      public String note;
      public List<LineV1> lines;
   }

   public static class LineV2 {
      public String sku;
   }

   public static class OrderV2 {
      public String id;
      public List<LineV2> lines;
      public String extra;
   }

   /**
    * The list element types are a type variable and a wildcard, both bounded by LineV1.
    */
   public static class Batch<T extends LineV1> {
      public List<T> lines;
      public List<? extends LineV1> spares;
   }

   @Test
   public void itemsOfATypeVariableOrWildcardAreMarkedWithTheirBound() throws Exception {
      JsonNode properties = new ObjectMapper().readTree(JsonSchemaGen.genSchema("1.0", "100",
            Map.of(Batch.class.getName(), "batch"))).get(1).get("properties");

      // For a type variable or a wildcard, the items schema records the bound's class name in
      // @class.
      assertEquals(LineV1.class.getName(), properties.get("lines").get("items").get("@class").textValue());
      assertEquals(LineV1.class.getName(), properties.get("spares").get("items").get("@class").textValue());
   }

   @Test
   public void diffOfTwoGeneratedSchemasReportsRemovedAndChangedProperties(@TempDir Path dir) throws Exception {
      Path oldFile = Files.writeString(dir.resolve("old.json"),
            JsonSchemaGen.genSchema("1.0", "100", Map.of(OrderV1.class.getName(), "order")));
      Path newFile = Files.writeString(dir.resolve("new.json"),
            JsonSchemaGen.genSchema("1.1", "101", Map.of(OrderV2.class.getName(), "order")));

      JsonSchemaDiffResult diff = JsonSchemaDiff.diff(oldFile.toString(), newFile.toString());

      // Removed properties are keyed on the NEW side with their path, and a type change shows the
      // old and new JSON types.
      assertEquals(Set.of("MissingPropertyError{NEW/order/properties.note}",
            "MissingPropertyError{NEW/order/properties/lines/items/properties.qty}",
            "PropertyTypeChangeError{order/properties.id:[integer]/[string]}"), diff.getErrorCodes());
      // Only these three codes count as errors.
      assertEquals(3, diff.getErrorCount());
      // Given the error codes as the expected ones, what remains are the class-mapping warning and
      // the info about the new property.
      assertEquals(Set.of("MappingChangeWarn{order/@class:[" + OrderV1.class.getName() + "]/["
            + OrderV2.class.getName() + "]}", "NewTypePropertyInfo{[order/properties]:extra}"),
            diff.getUnexpectedCodes(diff.getErrorCodes()));
   }

   @Test
   public void removedTypeIsAnError(@TempDir Path dir) throws Exception {
      Path oldFile = Files.writeString(dir.resolve("old.json"),
            JsonSchemaGen.genSchema("1.0", "100", Map.of(LineV1.class.getName(), "line")));
      Path newFile = Files.writeString(dir.resolve("new.json"),
            JsonSchemaGen.genSchema("1.1", "101", Map.of(LineV2.class.getName(), "item")));

      JsonSchemaDiffResult diff = JsonSchemaDiff.diff(oldFile.toString(), newFile.toString());

      // The rename from line to item shows up as a missing type, which is the one error, plus an
      // info-level new type.
      assertEquals(Set.of("MissingTypeError{NEW/line}", "NewTypeInfo{item}"), diff.getCodes());
      assertEquals(1, diff.getErrorCount());
   }

   @Test
   public void typeWithoutItsTypeNodeIsAnError(@TempDir Path dir) throws Exception {
      String schema = JsonSchemaGen.genSchema("1.0", "100", Map.of(LineV1.class.getName(), "line"));
      Path oldFile = Files.writeString(dir.resolve("old.json"), schema);
      ArrayNode stripped = (ArrayNode) new ObjectMapper().readTree(schema);
      ((ObjectNode) stripped.get(1)).remove("type");
      Path newFile = Files.writeString(dir.resolve("new.json"), stripped.toString());

      JsonSchemaDiffResult diff = JsonSchemaDiff.diff(oldFile.toString(), newFile.toString());

      assertEquals(Set.of("MissingSchemaPropertyError{NEW/line:type}"), diff.getErrorCodes());
   }
}
