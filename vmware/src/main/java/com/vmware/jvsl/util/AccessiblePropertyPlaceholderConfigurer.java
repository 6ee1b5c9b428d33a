/*
 * Resolves ${...} placeholders in bean definitions from the given properties, and lets the
 * properties be read back, already before the context is refreshed.
 */
package com.vmware.jvsl.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

@SuppressWarnings("deprecation")
public class AccessiblePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
   private final Map<String, String> properties = new HashMap<>();

   @Override
   public void setProperties(Properties props) {
      super.setProperties(props);
      props.stringPropertyNames().forEach(name -> properties.put(name, props.getProperty(name)));
   }

   public Map<String, String> getProperties() {
      return properties;
   }
}
