/*
 * Runs the retry aspect against a Spring bean whose methods succeed on the third call, cancel
 * retrying, or throw an exception not named in retryFor. One application context, with
 * auto-proxying enabled, serves all tests, and the static call counter is reset before each, so
 * every assertion counts calls to the target behind the proxy.
 */
package com.vmware.jvsl.util.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

public class RetryAspectTest {

   public static class Flaky {
      /** Static, as a field of the Spring proxy would not be the target's. */
      static int calls;

      /**
       * With maxCount 3, the third call is the first that does not throw, so it still falls within
       * the limit.
       */
      @Retry(maxCount = 3, retryFor = IllegalStateException.class)
      public Integer succeedOnThirdCall() {
         if (++calls < 3) {
            throw new IllegalStateException("not yet");
         }
         // On the third call this returns 2, so the first call has retry number 0.
         return RetryContext.currentRetryNumber();
      }

      @Retry(retryFor = IllegalStateException.class)
      public void cancel() {
         calls++;
         // Even though it wraps a listed exception, CancelRetryException ends retrying after one
         // call.
         throw new CancelRetryException(new IllegalStateException());
      }

      @Retry(retryFor = IllegalStateException.class)
      public void failOtherwise() throws IOException {
         calls++;
         // IOException is not in retryFor, so it propagates after a single call.
         throw new IOException("not listed");
      }
   }

   @Configuration
   @EnableAspectJAutoProxy
   public static class Config {
      @Bean
      public RetryAspect retryAspect() {
         return new RetryAspect();
      }

      @Bean
      public Flaky flaky() {
         return new Flaky();
      }
   }

   private static AnnotationConfigApplicationContext context;
   private Flaky flaky;

   @BeforeAll
   public static void start() {
      context = new AnnotationConfigApplicationContext(Config.class);
   }

   @BeforeEach
   public void resetCalls() {
      // The bean taken from the context is the proxy, so calls through it go through the aspect.
      flaky = context.getBean(Flaky.class);
      Flaky.calls = 0;
   }

   @AfterAll
   public static void close() {
      context.close();
   }

   @Test
   public void retriesUntilSuccess() {
      assertEquals(2, flaky.succeedOnThirdCall());
      assertEquals(3, Flaky.calls);
      // Once the retried call has returned, no retry number is set on the calling thread.
      assertNull(RetryContext.currentRetryNumber());
   }

   @Test
   public void cancelStopsAtOnce() {
      assertThrows(CancelRetryException.class, flaky::cancel);
      assertEquals(1, Flaky.calls);
   }

   @Test
   public void unlistedExceptionIsNotRetried() {
      assertThrows(IOException.class, flaky::failOtherwise);
      assertEquals(1, Flaky.calls);
   }
}
