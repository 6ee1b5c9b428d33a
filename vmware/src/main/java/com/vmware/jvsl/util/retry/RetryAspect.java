/*
 * Around advice for methods annotated with Retry, which reruns the call while it throws one of the
 * listed exception types. Before each attempt it stores the zero-based attempt number in
 * RetryContext's thread-local. The previous value is restored afterwards, so a nested retried call
 * does not disturb the outer count.
 */
package com.vmware.jvsl.util.retry;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class RetryAspect {

   private final static Logger LOG = LoggerFactory.getLogger(RetryAspect.class);

   @Pointcut("execution(* *(..))")
   public void anyMethod() {
   }

   @Around("anyMethod() && @annotation(retryAction)")
   public Object retryAdvice(ProceedingJoinPoint joinPoint, Retry retryAction) throws Throwable {
      Integer prevRetryNumber = RetryContext.retryNumber.get();

      try {
         final int maxRetryCount = retryAction.maxCount();
         // Allows up to maxCount + 1 attempts: with the default of 10 that is one first call plus
         // ten retries, and a maxCount of 0 means a single call.
         for (int i = 1; i <= maxRetryCount + 1; ++i) {
            try {
               // Stores i - 1, so the first call sees 0 and isRetryExecution reports false.
               RetryContext.retryNumber.set(i - 1);
               return joinPoint.proceed();
            } catch (CancelRetryException e) {
               if (LOG.isDebugEnabled()) {
                  LOG.debug(joinPoint + " Retry has been canceled by the user!");
               }
               throw e;
            } catch (Throwable t) {
               // The final attempt rethrows whatever it caught, before the type check is made.
               if (i == maxRetryCount + 1) {
                  if (LOG.isDebugEnabled()) {
                     LOG.debug(joinPoint + " Failed! Will not be retried (max retry count " + retryAction.maxCount() + " reached).", t);
                  }
                  throw t;
               }
               boolean retry = false;
               for (Class <? extends Throwable> exceptionClass : retryAction.retryFor()) {
                  // isAssignableFrom also matches subclasses, so listing a type retries all of its
                  // subtypes.
                  if (exceptionClass.isAssignableFrom(t.getClass())) {
                     retry = true;
                     break;
                  }
               }
               if (!retry) {
                  if (LOG.isDebugEnabled()) {
                     LOG.debug(joinPoint + " Failed! Will not be retried (not configured for this type of exception).", t);
                  }
                  throw t;
               }
               String msg = joinPoint + " Failed! Will be retried for " + i + " time.";
               LOG.info(msg + " : " + t.getClass().getName() + ": " + t.getMessage());
               if (LOG.isDebugEnabled()) {
                  LOG.debug(msg, t);
               }
            }
         }
         return null;
      } finally {
         // For the outermost call this restores null, so code outside any retried call reads no
         // attempt number.
         RetryContext.retryNumber.set(prevRetryNumber);
      }
   }
}
