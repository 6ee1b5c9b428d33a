/*
 * Checks that loadPropsFromXml reads the root's child elements as name-to-text properties, taking
 * a nested element's text and skipping comments, and that include and exclude lists filter the
 * names. Also checks that mergeProperties lets later sources override earlier ones.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigUtilsTest {

   @Test
   public void loadsDirectChildrenWithIncludeAndExclude(@TempDir Path dir) throws Exception {
      Path xml = Files.writeString(dir.resolve("cfg.xml"),
            "<cfg><a>1</a><!-- note --><b>2</b><c><d>3</d></c></cfg>");

      assertEquals(Map.of("a", "1", "b", "2", "c", "3"), ConfigUtils.loadPropsFromXml(xml.toString()));
      // b is in both lists and is dropped, so exclusion wins over inclusion.
      assertEquals(Map.of("a", "1"),
            ConfigUtils.loadPropsFromXml(xml.toString(), new String[] { "a", "b" }, new String[] { "b" }));
   }

   @Test
   public void laterSourcesWinWhenMerging() {
      Properties dest = new Properties();
      dest.setProperty("a", "0");
      dest.setProperty("b", "0");
      Properties first = new Properties();
      first.setProperty("b", "1");
      Properties second = new Properties();
      second.setProperty("b", "2");
      second.setProperty("c", "2");

      // b is set by all three sources and takes the last one's value; a, set only in dest,
      // survives.
      assertEquals(Map.of("a", "0", "b", "2", "c", "2"), PropertiesHelper.mergeProperties(dest, first, second));
   }
}
