/*
 * Checks how PathHelper formats, splits and limits datastore paths offline, and how it formats
 * paths from the appliance inventory, which only the last test uses.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

public class PathHelperTest extends ApplianceTest {

   @Test
   public void formatsAndSplitsDatastorePaths() throws Exception {
      // The name goes between brackets with no space after them, and a name holding a space and
      // parentheses must survive the split back into name, directory and file.
      String path = PathHelper.formatDatastorePath("storage1 (1)", "/vm/dir", "disk.vmdk");
      assertEquals("[storage1 (1)]/vm/dir/disk.vmdk", path);

      PathHelper.PathComponents parts = PathHelper.splitDatastorePath(path);
      assertEquals("storage1 (1)", parts.getDatastoreName());
      assertEquals("/vm/dir", parts.getPath());
      assertEquals("disk.vmdk", parts.getFileName());

      // The literal holds single and doubled backslashes, and the doubled one ends up as a single
      // separator.
      assertEquals("/vm/dir", PathHelper.getPath(PathHelper.backSlashToSlash("\\vm\\\\dir\\disk.vmdk")));
      assertEquals("disk.vmdk", PathHelper.getFileName("/vm/dir/disk.vmdk"));
   }

   @Test
   public void refusesBadPathsAndOverlongNames() {
      // A path without the opening bracket, or with only blanks after the datastore, is a
      // ParseException.
      assertThrows(ParseException.class, () -> PathHelper.splitDatastorePath("storage1] disk.vmdk"));
      assertThrows(ParseException.class, () -> PathHelper.splitDatastorePath("[storage1]  "));

      // A path of exactly the maximum length passes, while a file name one over its maximum fails
      // with InvalidArgument.
      PathHelper.validatePathLength("a".repeat(PathHelper.MAX_ALLOWED_PATH_LEN), "path");
      assertThrows(InvalidArgument.class,
            () -> PathHelper.validateFileNameLength("a".repeat(PathHelper.MAX_ALLOWED_FILENAME_LEN + 1), "fileName"));
   }

   @Test
   public void formatsDatastorePathsFromTheInventory() {
      withVc(USER, vc -> {
         // On the appliance, datastore-1 and datacenter-1 resolve to ds1 and dc1.
         DatastoreFile file = PathHelper.formatDatastorePathForHttpApi(vc.getClient(),
               new MoRef(Datastore.class, "datastore-1"), new MoRef(Datacenter.class, "datacenter-1"), "/vm", "a.vmdk");
         assertEquals("/vm/a.vmdk", file.getFilePath());
         assertEquals("dc1", file.getDatacenterPath());
         assertEquals("ds1", file.getDatastoreName());
         assertEquals("[ds1]/vm/a.vmdk", PathHelper.formatDatastorePath(vc.getClient(), "datastore-1", "/vm", "a.vmdk"));
      });
   }
}
