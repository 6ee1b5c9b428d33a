/*
 * Wires the local repositories, JPA and a thumbprint cache into a Spring context the way a caller
 * would. It stores a local site record and a local VC record once for the class, then checks that
 * HmsThumbprintVerifier and LocalSite use what was stored. The repositories are built with
 * no-argument constructors and get their entity manager from the container. Config also serves as
 * the base of another test's configuration.
 */
package com.vmware.jvsl.sessions.net;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntityBase;
import com.vmware.jvsl.sessions.db.repository.impl.LocalServerRepositoryImpl;
import com.vmware.jvsl.sessions.db.repository.impl.LocalVcRepositoryImpl;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.aspectj.EnableSpringConfigured;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;

/** The local records in a Spring context, as the caller wires them: container-managed repositories. */
class LocalSiteContextTest {
   /**
    * Shared by both tests, and closed in AfterAll.
    */
   private static AnnotationConfigApplicationContext context;

   /** The caller's part: the cache of trusted thumbprints. */
   static class Cache implements ThumbprintCache {
      /**
       * A concurrent set that ignores the owner argument, so two owners registering the same
       * thumbprint make one entry, and either owner's unregister removes it.
       */
      final Set<CertificateThumbprint> thumbprints = ConcurrentHashMap.newKeySet();

      @Override
      public boolean registerThumbprint(CertificateThumbprint thumbprint, String owner) {
         return thumbprints.add(thumbprint);
      }

      @Override
      public boolean unregisterThumbprint(CertificateThumbprint thumbprint, String owner) {
         return thumbprints.remove(thumbprint);
      }

      @Override
      public boolean hasThumbprint(CertificateThumbprint thumbprint) {
         return thumbprints.contains(thumbprint);
      }
   }

   @Configuration
   @EnableSpringConfigured
   @EnableTransactionManagement(mode = AdviceMode.ASPECTJ)
   static class Config {
      @Bean
      LocalContainerEntityManagerFactoryBean entityManagerFactory() {
         LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
         emf.setPersistenceUnitName("jvsl");
         // Its own in-memory Derby database, named "site" and created on first connect. A subclass
         // config replaces this URL so that two contexts do not share data.
         emf.setJpaPropertyMap(Map.of("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver",
               "hibernate.connection.url", "jdbc:derby:memory:site;create=true"));
         return emf;
      }

      @Bean
      JpaTransactionManager transactionManager(EntityManagerFactory emf) {
         return new JpaTransactionManager(emf);
      }

      /**
       * initContainerEntityManager runs after construction and is how a repository built without
       * arguments gets its entity manager from the container.
       */
      @Bean(initMethod = "initContainerEntityManager")
      LocalServerRepositoryImpl localServerRepository() {
         return new LocalServerRepositoryImpl();
      }

      @Bean(initMethod = "initContainerEntityManager")
      LocalVcRepositoryImpl localVcRepository() {
         return new LocalVcRepositoryImpl();
      }

      /**
       * The cache that the verifier under test consults.
       */
      @Bean
      Cache thumbprintCache() {
         return new Cache();
      }
   }

   @BeforeAll
   static void storeLocalRecords() throws Exception {
      context = new AnnotationConfigApplicationContext(Config.class);
      LocalServerEntity site = fill(new LocalServerEntity());
      // Only the site record carries the trust method and the database version.
      site.setTrustMethod(TrustMethod.CertificateThumbprint);
      site.setDbVersion("1");
      LocalVcEntity vc = fill(new LocalVcEntity());
      // Both creates run in one transaction of the context's JpaTransactionManager, so the two
      // records commit together.
      new TransactionTemplate(context.getBean(JpaTransactionManager.class)).executeWithoutResult(tx -> {
         context.getBean(LocalServerRepositoryImpl.class).create(site);
         context.getBean(LocalVcRepositoryImpl.class).create(vc);
      });
   }

   /**
    * Sets the fields common to both entity types: a separate random UUID each, the same address,
    * port, site name, protocol, and a thumbprint of a self-signed certificate.
    */
   private static <T extends VmomiServerEntityBase> T fill(T entity) throws Exception {
      entity.setUuid(UUID.randomUUID());
      entity.setAddress("vc.example");
      entity.setPort(443);
      entity.setSiteName("site-a");
      entity.setProtocol(Protocol.HTTPS);
      entity.setThumbprint(CertificateThumbprint.fromCertificate(TestCerts.selfSigned("vc")));
      return entity;
   }

   @AfterAll
   static void closeContext() {
      context.close();
   }

   @Test
   void hmsVerifierTakesTrustMethodFromLocalSiteAndCacheFromContext() throws Exception {
      X509Certificate[] cached = {TestCerts.selfSigned("cached")};
      X509Certificate[] unknown = {TestCerts.selfSigned("unknown")};
      String expected = SslUtil.calcThumbprint(TestCerts.selfSigned("expected"), "SHA-256");
      // Only the "cached" certificate's thumbprint goes into the context's cache; "unknown" stays
      // out.
      context.getBean(Cache.class).registerThumbprint(CertificateThumbprint.fromCertificate(cached[0]), "test");

      HmsThumbprintVerifier verifier = new HmsThumbprintVerifier("vc.example", expected);

      // The thumbprint string equals the expected one that the verifier was built with.
      assertEquals(ThumbprintVerifier.Result.MATCH, verifier.verify(expected));
      // A certificate whose thumbprint is in the cache passes under the site's
      // CertificateThumbprint trust method. The unknown certificate is refused even though the
      // result it is handed says MATCH, so the cache decides here.
      assertDoesNotThrow(() -> verifier.onSuccess(cached, SslUtil.calcThumbprint(cached[0]),
            ThumbprintVerifier.Result.MATCH, false, true));
      assertThrows(CertificateValidationException.class, () -> verifier.onSuccess(unknown,
            SslUtil.calcThumbprint(unknown[0]), ThumbprintVerifier.Result.MATCH, false, true));
   }

   @Test
   void localSiteReadsTheLocalSiteRecord() {
      // LocalSite reads the site record through the repositories; the name and trust method are
      // the values stored in BeforeAll.
      LocalSite site = new LocalSite(context.getBean(LocalServerRepositoryImpl.class),
            context.getBean(LocalVcRepositoryImpl.class));

      assertEquals("site-a", site.getName());
      assertEquals(TrustMethod.CertificateThumbprint, site.getTrustMethod());
   }
}
