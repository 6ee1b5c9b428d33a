/*
 * Runtime-retained method annotation read by RetryAspect: maxCount bounds the extra attempts after
 * the first call, and retryFor lists the exception types that allow another attempt.
 */
package com.vmware.jvsl.util.retry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface Retry {
   public static final int DEFAULT_RETRY_COUNT = 10;

   public int maxCount() default DEFAULT_RETRY_COUNT;

   public Class <? extends Throwable> [] retryFor();
}
