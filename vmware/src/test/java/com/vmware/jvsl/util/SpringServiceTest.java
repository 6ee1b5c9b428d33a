/*
 * Tests a service that builds a Spring context from configuration classes and properties, given
 * either as an object or as a file path. Bean placeholders resolve from those properties, and
 * typed getters read them. A true scale-out-mode property activates the scale-out profile.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

public class SpringServiceTest {

   @Configuration
   public static class Config {
      @Bean
      public StringBuilder greeting(@Value("${greeting}") String greeting) {
         return new StringBuilder(greeting);
      }

      @Bean
      @Profile("scale-out")
      public String scaleOut() {
         return "on";
      }
   }

   @Test
   public void beansReadPlaceholdersFromTheProperties() {
      Properties props = new Properties();
      props.setProperty("greeting", "hello");
      props.setProperty("workers", "4");
      SpringService service = new SpringService(new Class[] { Config.class }, props);
      try {
         assertEquals("hello", service.getBean("greeting", StringBuilder.class).toString());
         assertEquals(4, service.getIntProperty("workers"));
         // scale-out-mode is unset here, so the profiled bean is absent.
         assertFalse(service.getContext().containsBean("scaleOut"));
      } finally {
         // Closing in finally releases the context even when an assertion fails.
         service.getContext().close();
      }
   }

   @Test
   public void scaleOutModeActivatesTheProfile(@TempDir Path dir) throws Exception {
      Path file = Files.writeString(dir.resolve("svc.properties"), "greeting=hi\nscale-out-mode=true\n");
      SpringService service = new SpringService(new Class[] { Config.class }, file.toString());
      try {
         assertEquals("on", service.getBean("scaleOut"));
         assertTrue(service.getBooleanProperty("scale-out-mode"));
      } finally {
         service.getContext().close();
      }
   }
}
