/*
 * Checks that the application events can be published through a Spring context and reach a
 * listener in the order sent. It also checks that their getters and toString give back the values
 * passed in. The listener keeps only events whose class lies in this test's package, which drops
 * the context's own refresh and close events. A second test shows that HmsTaskFinishedEvent cannot
 * be built when it is flagged as successful and also carries an error.
 */
package com.vmware.hms.app.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class AppEventsTest {

   @Test
   public void eventsReachAListenerThroughTheContext() {
      List<ApplicationEvent> received = new ArrayList<>();
      try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
         // The cast makes the lambda a listener for every ApplicationEvent type; the package check
         // then narrows what is kept.
         ctx.addApplicationListener((ApplicationListener<ApplicationEvent>) e -> {
            if (e.getClass().getPackage() == AppEventsTest.class.getPackage()) {
               received.add(e);
            }
         });
         // The listener was added before refresh, so it is in place when the events below are
         // published.
         ctx.refresh();
         Calendar queued = Calendar.getInstance();
         // A queue time of 1000 ms after the epoch, which the event reports back as the plain long
         // 1000.
         queued.setTimeInMillis(1000);
         ctx.publishEvent(new HmsTaskStartedEvent("t1", "sync", "vm-1", "type", "exec", "tag", true, queued, null));
         ctx.publishEvent(new HmsTaskFinishedEvent("t1", "sync", "vm-1", "type", "exec", "tag", false, queued, null,
               null, new Exception("disk full"), false, null));
         ctx.publishEvent(new PeerSiteAddedEvent("site-1"));
         ctx.publishEvent(new ReplicationConfiguredEvent("group-7"));
      }

      // Closing the context at the end of the try only adds a close event, which the package
      // filter drops, so exactly the four published events remain.
      assertEquals(4, received.size());
      HmsTaskStartedEvent started = (HmsTaskStartedEvent) received.get(0);
      assertEquals("t1", started.getId());
      assertEquals(1000L, started.getQueueTime());
      // toString lists the fields in constructor order, and the start time passed as null shows as
      // null.
      assertEquals("HmsTaskStartedEvent[id: t1; taskName: sync; taskManagedEntityId: vm-1; taskTypeId: type; "
            + "requestedExecutorId: exec; taskTag: tag; autoAbort: true; queueTime: 1000; startTime: null]",
            started.toString());
      assertEquals("disk full", ((HmsTaskFinishedEvent) received.get(1)).getError().getMessage());
      assertEquals("site-1", ((PeerSiteAddedEvent) received.get(2)).getSiteId());
      // ReplicationConfiguredEvent keeps its argument as the event source.
      assertEquals("group-7", ((ReplicationConfiguredEvent) received.get(3)).getSource());
   }

   @Test
   public void finishedEventRefusesSuccessWithError() {
      assertThrows(IllegalArgumentException.class, () -> new HmsTaskFinishedEvent("t1", "sync", null, null, null,
            null, false, null, null, null, new Exception("x"), true, null));
   }
}
