/*
 * Stores one LocalVcEntity in an in-memory Derby database and reads it back. Reading before
 * anything is stored must throw NotInitializedException. Each step uses a new repository over the
 * same database, which shows the record lives in the database and not in a repository instance.
 * destroy runs in finally so the database is torn down even when an assertion fails.
 */
package com.vmware.jvsl.sessions.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.jvsl.persistence.impl.EmbeddedDerby;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.impl.LocalVcRepositoryImpl;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.sessions.net.TestCerts;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class LocalVcRepositoryTest {

   @Test
   void storesTheLocalVcAndReadsItBack() throws Exception {
      EmbeddedDerby db = new EmbeddedDerby("jvsl", "memory:localvc");
      // The database must be initialised before any repository uses it.
      db.afterPropertiesSet();
      try {
         assertThrows(NotInitializedException.class, () -> new LocalVcRepositoryImpl(db).getLocalVc());

         UUID uuid = UUID.randomUUID();
         CertificateThumbprint thumbprint = CertificateThumbprint.fromCertificate(TestCerts.selfSigned("vc"));
         LocalVcEntity vc = new LocalVcEntity();
         vc.setUuid(uuid);
         vc.setAddress("vc.example");
         vc.setPort(443);
         vc.setSiteName("site-a");
         vc.setProtocol(Protocol.HTTPS);
         vc.setThumbprint(thumbprint);
         // The create and the read use separate repository instances.
         new LocalVcRepositoryImpl(db).create(vc);

         LocalVcEntity read = new LocalVcRepositoryImpl(db).getLocalVc();
         assertEquals(uuid, read.getUuid());
         assertEquals(Protocol.HTTPS, read.getProtocol());
         assertEquals(thumbprint, read.getThumbprint());
         assertEquals("vc.example", read.getAddress());
      } finally {
         db.destroy();
      }
   }
}
