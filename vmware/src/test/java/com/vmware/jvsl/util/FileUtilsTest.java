/*
 * Tests recursive deletion of a directory tree, and comparison of arrays ignoring order with an
 * element equality supplied by the caller.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileUtilsTest {

   @Test
   public void deletesATree(@TempDir Path dir) throws Exception {
      Path top = Files.createDirectories(dir.resolve("top/sub"));
      Files.writeString(top.resolve("f.txt"), "x");
      Files.writeString(dir.resolve("top/g.txt"), "y");

      // Files sit at two depths, so success requires removing children before their directories.
      // Deleting a path that no longer exists throws FileNotFoundException rather than returning
      // false.
      assertTrue(FileUtils.deleteRecursively(dir.resolve("top").toFile()));
      assertFalse(Files.exists(dir.resolve("top")));
      assertThrows(FileNotFoundException.class, () -> FileUtils.deleteRecursively(dir.resolve("top").toFile()));
   }

   @Test
   public void listsAreComparedIgnoringOrder() {
      // Matching here is case-insensitive, so pairs are found through the overridden equals, not
      // String.equals.
      EqualityChecker<String> checker = new EqualityChecker<String>() {
         @Override
         public boolean equals(String a, String b) {
            return a.equalsIgnoreCase(b);
         }
      };

      assertTrue(checker.areListsEqual(new String[] { "a", "B" }, new String[] { "b", "A" }));
      // An empty array equals null. Arrays of different length, or with an element that has no
      // match, are unequal.
      assertTrue(checker.areListsEqual(new String[0], null));
      assertFalse(checker.areListsEqual(new String[] { "a" }, new String[] { "a", "b" }));
      assertFalse(checker.areListsEqual(new String[] { "a", "c" }, new String[] { "a", "b" }));
   }
}
