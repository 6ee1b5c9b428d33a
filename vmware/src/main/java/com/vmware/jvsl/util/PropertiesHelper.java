/*
 * Copies entries from several Properties into the first one in argument order, so for the same key
 * a later source overrides earlier sources and the destination.
 */
package com.vmware.jvsl.util;

import java.util.Map;
import java.util.Properties;

public class PropertiesHelper {

   /**
    * Merges the given properties into the first props and returns it.  This is a reasonable
    * approach when you have a set a default properties to supplement with other properties.
    */
   public static Properties mergeProperties(Properties destination, Properties ... sourceProperties) {
      for (Properties source : sourceProperties) {
         for (Map.Entry<Object, Object> entry : source.entrySet()) {
            // Keys and values must be Strings; any other type fails with ClassCastException.
            destination.setProperty((String) entry.getKey(), (String) entry.getValue());
         }
      }

      return destination;
   }
}
