/*
 * Tests classpath scanning: findTypes returns every class under a package when the filter is null,
 * or only those whose metadata passes the predicate.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.vmware.jvsl.util.retry.CancelRetryException;
import com.vmware.jvsl.util.retry.RetryAspect;

public class ResourceUtilsTest {

   @Test
   public void findsTypesUnderAPackage() throws Exception {
      List<Class<?>> all = ResourceUtils.findTypes("com.vmware.jvsl.util.retry", null);
      List<Class<?>> exceptions = ResourceUtils.findTypes("com.vmware.jvsl.util.retry",
            reader -> reader.getClassMetadata().getClassName().endsWith("Exception"));

      assertTrue(all.contains(RetryAspect.class), all::toString);
      // Filtering on class names ending in Exception must leave exactly CancelRetryException.
      assertEquals(List.of(CancelRetryException.class), exceptions);
   }
}
