/*
 * Builds and starts an annotation-configured Spring application context from configuration classes
 * and a Properties set, then serves beans and property values from it. Both constructors funnel
 * into a two-stage init: the first wraps the properties in a placeholder configurer and keeps its
 * map for the getters, and the second creates, configures, refreshes and starts the context. The
 * typed property getters all read that map through getProperty and then parse the string, so a
 * missing key reaches the parser as null.
 */
package com.vmware.jvsl.util;

import java.io.FileInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public final class SpringService {
   private static final Logger log = LoggerFactory.getLogger("jvsl");
   protected AbstractApplicationContext context;
   /**
    * Map read by every property getter; init fills it, and it is an empty map when no Properties
    * were given.
    */
   private Map<String, String> properties;

   public SpringService(Class[] springConfigurationClasses, Properties properties) {
       init(springConfigurationClasses, properties);
   }

   public SpringService(Class[] springConfigurationClasses, String propertiesFile) {
      Properties props = new Properties();
      
      try {
         try (FileInputStream inStr = new FileInputStream(propertiesFile)) {
            props.load(inStr);
         }
      } catch (Exception e) {
         // Any load failure, including a missing file, is only logged, and initialization then
         // proceeds with whatever was loaded, possibly nothing.
         log.error("Error while processing properties file.", e);
      }
         
      init(springConfigurationClasses, props);
    }

    private void init(Class[] springConfigurationClasses, Properties properties) {
       AccessiblePropertyPlaceholderConfigurer cfg = null;

       if(properties != null){
          cfg = new AccessiblePropertyPlaceholderConfigurer();
          cfg.setProperties(properties);
       }

       if (cfg != null) {
          this.properties = cfg.getProperties();
       } else {
          // this should never happen but just in case define empty map
          this.properties = new HashMap<>();
       }

       // No parent service is passed from here, so the context created below always has a null
       // parent.
       init(springConfigurationClasses, null, cfg, properties);
    }

   /**
    * @param springConfigurationClasses
    * @param parentService
    * @param beanFactoryPostProcessor
    */
   private void init(Class[] springConfigurationClasses,
         SpringService parentService, BeanFactoryPostProcessor beanFactoryPostProcessor, Properties properties) {
      if (log.isInfoEnabled()) {
         log.info("Initializing Spring from...:");
         log.info(Arrays.toString(springConfigurationClasses));
      }

      AbstractApplicationContext parentContext = parentService != null ? parentService.context : null;
      this.context = new AnnotationConfigApplicationContext();
      // The profile must be active before the configuration classes are registered, because
      // registration already evaluates profile conditions on them; scale-out-mode=true activates
      // scale-out, and any other value or no value leaves the default profiles.
      if (properties != null && Boolean.parseBoolean(properties.getProperty("scale-out-mode")))
         this.context.getEnvironment().addActiveProfile("scale-out");

      log.info("spring active profiles: {}", Arrays.toString(this.context.getEnvironment()
            .getActiveProfiles())); ((AnnotationConfigApplicationContext) this.context)
            .register(springConfigurationClasses);

      this.context.setParent(parentContext);

      // The post processor has to be attached before refresh, since refresh is the step that runs
      // bean factory post processors and resolves placeholders.
      if (beanFactoryPostProcessor != null) {
         this.context.addBeanFactoryPostProcessor(beanFactoryPostProcessor);
      }

      this.context.refresh();
      this.context.start();
      this.context.registerShutdownHook();
   }

   public String getProperty(String key) {
      return properties.get(key);
   }

   public boolean getBooleanProperty(String key) {
      // A missing key yields false, because parsing null as a boolean gives false.
      String stringValue = getProperty(key);
      return Boolean.parseBoolean(stringValue);
   }

   public int getIntProperty(String key) throws NumberFormatException{
      String stringValue = getProperty(key);
      return Integer.parseInt(stringValue);
   }

   public long getLongProperty(String key) throws NumberFormatException{
      String stringValue = getProperty(key);
      return Long.parseLong(stringValue);
   }

   public float getFloatProperty(String key) throws NumberFormatException{
      String stringValue = getProperty(key);
      // Unlike the int and long getters, a missing key here and in the double getter ends in a
      // NullPointerException from the parser rather than a NumberFormatException.
      return Float.parseFloat(stringValue);
   }

   public double getDoubleProperty(String key) throws NumberFormatException{
      String stringValue = getProperty(key);
      return Double.parseDouble(stringValue);
   }

   public Date getDateProperty(String key) throws ParseException{
      String stringValue = getProperty(key);
      // Parsing uses the default locale's short date-time format, so the text that is accepted
      // depends on the JVM locale.
      DateFormat fmt = DateFormat.getInstance();
      return fmt.parse(stringValue);
   }

   public URI getURIProperty(String key) throws URISyntaxException{
      String stringValue = getProperty(key);
      return new URI(stringValue);
   }

   public Object getBean(String name) {
      return context.getBean(name);
   }

   @SuppressWarnings("unchecked")
   public <T> T getBean(String name, Class<T> cl) {
      Object result = context.getBean(name);
      if (result == null) {
         return null;
      }
      // On a type mismatch a ClassCastException naming both classes is thrown here rather than at
      // the caller's later cast.
      if (!cl.isInstance(result)) {
         throw new ClassCastException(
               "Unable to retrieve bean from Spring context. Type mismatch cannot cast "
               + result.getClass().getCanonicalName() + " to "
               + cl.getCanonicalName());
      }
      return (T) result;
   }

   public AbstractApplicationContext getContext() {
      return context;
   }
}
