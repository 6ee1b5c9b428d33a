/*
 * Tests that ResourceLoader turns a locale directory into Extension.ResourceInfo entries, and that
 * its failures carry numeric codes. The first test reads the sample directory and checks keys
 * after they have been rewritten. The second builds a temporary directory to reach the
 * missing-directory error and the bad-file error.
 */
package com.vmware.jvsl.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.KeyValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceLoaderTest {

   @Test
   public void rewritesKeysOfTheSampleLocale() throws Exception {
      Extension.ResourceInfo[] resources = new ResourceLoader("sample/locale", "com.example.hms").loadResources();

      // peek checks that each resource has the locale "en". Collectors.toMap throws
      // IllegalStateException on a duplicate key, so the test also fails if two resources carry
      // the same key.
      Map<String, String> all = Arrays.stream(resources).peek(r -> assertEquals("en", r.getLocale()))
            .flatMap(r -> Arrays.stream(r.getData())).collect(Collectors.toMap(KeyValue::getKey, KeyValue::getValue));
      // Keys from the sample come back under the "com.example.hms" prefix that was given to the
      // constructor.
      assertEquals("Replicates [data.vm.name]", all.get("com.example.hms.summary"));
      assertEquals("VM [data.vm.name] failed to replicate", all.get("com.example.hms.alarm.replicationError"));
      // This key does not start with the prefix, so a key outside the prefix is kept as it is.
      assertEquals("RPO violated", all.get("hbr.alarm.rpoViolated"));
      assertEquals("View replications", all.get("com.example.hms.privilege.Hms.View.label"));
      // The whole sample yields exactly three ResourceInfo entries, even though the lookups above
      // reach keys of several kinds.
      assertEquals(3, resources.length);
   }

   @Test
   public void failsWithTheCodesOfTheTool(@TempDir Path dir) throws Exception {
      // The constructor itself fails on a directory that does not exist, before loadResources
      // runs, and the error has code 8.
      ConfigException missing = assertThrows(ConfigException.class,
            () -> new ResourceLoader(dir.resolve("none").toString(), "k"));
      assertEquals(8, missing.getCode());

      Files.createDirectory(dir.resolve("en"));
      // An "en" folder with a TASK_VMSG file whose value is not quoted. The constructor accepts
      // it, and only parsing in loadResources fails, with code 3.
      Files.writeString(dir.resolve("en").resolve(ResourceLoader.TASK_VMSG), "sync = unquoted\n");
      ConfigException bad = assertThrows(ConfigException.class, () -> new ResourceLoader(dir.toString(), "k").loadResources());
      assertEquals(3, bad.getCode());
   }
}
