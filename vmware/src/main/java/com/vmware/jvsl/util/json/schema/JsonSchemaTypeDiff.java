/*
 * Compares an old and a new JSON schema type node and records every difference in the given
 * JsonSchemaDiffResult. The static diff entry point builds an instance whose constructor runs the
 * whole comparison. diffTypes reports properties that were removed (errors) or added (info), then
 * hands each shared property to diffProps. diffProps compares type, @class and @class-params, and
 * recurses through diffTypes into nested objects and array items. A shared path stack is pushed
 * and popped around each descent, so each report carries a slash-joined location such as
 * "Order/properties/lines/items/properties".
 */
package com.vmware.jvsl.util.json.schema;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class JsonSchemaTypeDiff {

   private JsonSchemaDiffResult diff;
   /**
    * Stack of path segments; every push in this class is matched by a removeLast, including on
    * early returns, so the stack is empty again once the constructor finishes.
    */
   private LinkedList<Object> path = new LinkedList<Object>();

   /**
    *
    * @param typeName Cannot be null
    * @param oldType  Cannot be null
    * @param newType  Cannot be null
    * @param diff     Where to store the diff. Cannot be null
    */
   private JsonSchemaTypeDiff(String typeName, JsonNode oldType, JsonNode newType,
         JsonSchemaDiffResult diff) {
      this.diff = diff;
      // The type name is the first segment, so the root call to diffTypes sees a path of size 1
      // and compares the top-level type info.
      path.add(typeName);
      diffTypes(oldType, newType);
      path.removeLast();
   }

   /**
    *
    * @param typeName Cannot be null
    * @param oldType  Cannot be null
    * @param newType  Cannot be null
    * @param diff     Where to store the diff. Cannot be null
    */
   public static void diff(String typeName, JsonNode oldType, JsonNode newType,
         JsonSchemaDiffResult diff) {
      new JsonSchemaTypeDiff(typeName, oldType, newType, diff);
   }

   /**
    *
    * @return A string representation of the current schema path.
    */
   private String getPath() {
      // Returns null only for an empty path, which cannot happen during a diff because the type
      // name is pushed first.
      if (path.isEmpty()) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      Iterator<Object> i = path.iterator();
      while (i.hasNext()) {
         sb.append(i.next());
         if (i.hasNext()) {
            sb.append("/");
         }
      }
      return sb.toString();
   }

   /**
    *
    * @param type Cannot be null.
    * @return A map of the type's properties.
    */
   private Map<String, JsonNode> extractTypeProperties(String schemaName, JsonNode type) {
      Map<String, JsonNode> map = new HashMap<String, JsonNode>();

      // A type with no "properties" node gives an empty map, so every property on the other side
      // counts as added or removed.
      JsonNode propertiesNode = type.get("properties");
      if (propertiesNode == null) {
         return map;
      }

      for (Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields(); fields.hasNext();) {
         Map.Entry<String, JsonNode> entry = fields.next();
         String propertyName = entry.getKey();
         JsonNode propertyNode = entry.getValue();
         map.put(propertyName, propertyNode);
      }
      return map;
   }

   private void diffTypes(JsonNode oldType, JsonNode newType) {
      JsonSchemaDiff.LOG.info("diffTypes " + path);

      Map<String, JsonNode> oldTypeProps = extractTypeProperties("old", oldType);
      Map<String, JsonNode> newTypeProps = extractTypeProperties("new", newType);

      Set<String> oldTypePropNames = oldTypeProps.keySet();
      Set<String> newTypePropNames = newTypeProps.keySet();

      // ---- Check type info
      {
         TypeInfo oldTypeInfo = extractTypeInfo(oldType);
         TypeInfo newTypeInfo = extractTypeInfo(newType);

         // top level type
         if (path.size() == 1) {
            if (oldTypeInfo == null) {
               diff.addMissingSchemaPropertyError(JsonSchemaDiffResult.SchemaRef.OLD, getPath(), null, "type");
            } else if (newTypeInfo == null) {
               diff.addMissingSchemaPropertyError(JsonSchemaDiffResult.SchemaRef.NEW, getPath(), null, "type");
            } else {
               compareTypeInfos(null, oldTypeInfo, newTypeInfo);
            }
         }
      }

      // Pushed before reporting, so added and removed properties are located at ".../properties".
      path.add("properties");

      {// ---- Check property add/remove
         {
            // Missing/Deleted properties
            HashSet<String> missingOldPropNames = new HashSet<String>(oldTypePropNames);
            // Names present only in the old schema are reported as missing-property errors.
            missingOldPropNames.removeAll(new HashSet<String>(newTypePropNames));
            if (!missingOldPropNames.isEmpty()) {
               for (String propName : missingOldPropNames) {
                  diff.addMissingPropertyError(getPath(), propName);
               }
            }

            // New properties
            HashSet<String> newPropNames = new HashSet<String>(newTypePropNames);
            // Names present only in the new schema are reported as info, not errors.
            newPropNames.removeAll(new HashSet<String>(oldTypePropNames));
            if (!newPropNames.isEmpty()) {
               for (String propName : newPropNames) {
                  diff.addNewTypePropertiesInfo(getPath(), propName);
               }
            }

            // ---- diff existing props
            for (String propName : newTypePropNames) {
               // New names are iterated and added ones skipped, so only names present in both maps
               // reach diffProps.
               if (newPropNames.contains(propName)) {
                  continue;
               }

               JsonNode oldPropNode = oldTypeProps.get(propName);
               JsonNode newPropNode = newTypeProps.get(propName);
               diffProps(propName, oldPropNode, newPropNode);
            }
         }
      }

      path.removeLast();
   }

   static class TypeInfo {
      String type;
      String className;
      String classParams;

      public TypeInfo(String type, String className, String classParams) {
         this.type = type;
         this.className = className;
         this.classParams = classParams;
      }
   }

   private boolean compareTypeInfos(String propName, TypeInfo older, TypeInfo newer) {
      boolean equalTypes = newer.type.equals(older.type);

      if (!equalTypes) {
         diff.addPropertyTypeChangeError(getPath(), propName, older.type, newer.type);
         return false;
      }

      String oldClassName = (older.className != null) ? older.className : "";
      String newClassName = (newer.className != null) ? newer.className : "";
      if (!oldClassName.equals(newClassName)) {
         diff.addMappingChangeWarn(getPath(), propName, "@class", oldClassName, newClassName);
      }

      String oldClassParams = (older.classParams != null) ? older.classParams : "";
      String newClassParams = (newer.classParams != null) ? newer.classParams : "";
      if (!oldClassParams.equals(newClassParams)) {
         diff.addMappingChangeWarn(getPath(), propName, "@class-params", oldClassParams,
               newClassParams);
      }

      // both types are the same
      return true;
   }

   /**
    * Extract the 'type', '@class' and '@class-params' from a schema property.
    */
   private TypeInfo extractTypeInfo(JsonNode node) {
      // A node without "type" yields null, which diffProps and diffTypes report as a missing schema
      // property.
      JsonNode typeNode = node.get("type");
      if (typeNode == null) {
         return null;
      }

      String type = typeNode.textValue();

      JsonNode classNode = node.get("@class");
      String className = null;
      if (classNode != null) {
         className = classNode.textValue();
      }

      JsonNode classParamsNode = node.get("@class-params");
      String classParams = null;
      if (classParamsNode != null) {
         classParams = classParamsNode.textValue();
      }

      return new TypeInfo(type, className, classParams);
   }

   /**
    * Old is checked before new, so if both lack "type" only the OLD reference is reported.
    */
   private void diffProps(String propName, JsonNode oldPropNode, JsonNode newPropNode) {
      TypeInfo oldPropertyTypeInfo = extractTypeInfo(oldPropNode);
      if (oldPropertyTypeInfo == null) {
         diff.addMissingSchemaPropertyError(JsonSchemaDiffResult.SchemaRef.OLD, getPath(), propName, "type");
         return;
      }

      TypeInfo newPropertyTypeInfo = extractTypeInfo(newPropNode);
      if (newPropertyTypeInfo == null) {
         diff.addMissingSchemaPropertyError(JsonSchemaDiffResult.SchemaRef.NEW, getPath(), propName, "type");
         return;
      }

      if (!compareTypeInfos(propName, oldPropertyTypeInfo, newPropertyTypeInfo)) {
         return;
      }

      // Both types are equal here, so the old type alone picks the branch; any other type needs no
      // deeper comparison.
      String propertyType = oldPropertyTypeInfo.type;
      // Pushed before branching, so a missing "items" is reported at ".../properties/<prop>"; each
      // early return pops it to keep the stack balanced.
      path.add(propName);
      if ("object".equals(propertyType)) {
         diffTypes(oldPropNode, newPropNode);
      } else if ("array".equals(propertyType)) {
         JsonNode oldItemsNode = oldPropNode.get("items");
         if (oldItemsNode == null) {
            diff.addMissingSchemaNodeError(JsonSchemaDiffResult.SchemaRef.OLD, getPath(), "items");
            path.removeLast();
            return;
         }
         JsonNode newItemsNode = newPropNode.get("items");
         if (newItemsNode == null) {
            diff.addMissingSchemaNodeError(JsonSchemaDiffResult.SchemaRef.NEW, getPath(), "items");
            path.removeLast();
            return;
         }
         // Item schemas are compared as types, giving nested locations like
         // ".../<prop>/items/properties".
         path.add("items");
         diffTypes(oldItemsNode, newItemsNode);
         path.removeLast();
      }
      path.removeLast();
   }
}
