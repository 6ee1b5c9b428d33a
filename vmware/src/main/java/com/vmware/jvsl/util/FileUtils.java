/*
 * Deletes a file or a whole directory tree depth-first, reporting through its boolean whether
 * everything was removed. A path that does not exist raises FileNotFoundException instead of
 * returning false.
 */
package com.vmware.jvsl.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Miscellaneous file operations.
 */
public class FileUtils {

   public static boolean deleteRecursively(File fileToDelete) throws FileNotFoundException {
      if (fileToDelete.exists()) {
         boolean result;
         if (fileToDelete.isFile()) {
            result = fileToDelete.delete();
         } else {
            File[] children = fileToDelete.listFiles();
            result = true;
            // Children go first because a directory can only be deleted once it is empty. The loop
            // stops at the first failure, leaving the earlier children removed and the directory
            // itself in place.
            for (File child : children) {
               boolean cannotDeleteChild = !FileUtils.deleteRecursively(child);
               if (cannotDeleteChild) {
                  result = false;
                  break;
               }
            }
            if (result) {
               result = result & fileToDelete.delete();
            }
         }
         return result;
      } else {
         throw new FileNotFoundException("Cannot delete file " + fileToDelete.getAbsolutePath() + " as it does not exists.");
      }
   }
}
