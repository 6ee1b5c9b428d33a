/*
 * Starts one Spring context over an in-memory Derby unit for the whole class. It tests the lookup
 * of RepositoryFactory and @Transactional calls run by HmsJpaTransactionManager, whose phases a
 * TransactionInterceptorDispatcher passes on to a Recorder. The context is shared, so the
 * recorder's events and the Item table carry over between tests. transactionsWithInterceptor
 * clears the events between its two calls and expects the table to start empty, and
 * repositoryByEntityClass writes nothing.
 */
package com.vmware.jvsl.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.entities.RepositoryFactory;
import com.vmware.jvsl.persistence.impl.hibernate.HibernateJpaVendorAdapter;
import com.vmware.jvsl.persistence.transaction.HmsJpaTransactionManager;
import com.vmware.jvsl.persistence.transaction.TransactionContext;
import com.vmware.jvsl.persistence.transaction.TransactionInterceptor;
import com.vmware.jvsl.persistence.transaction.TransactionInterceptorDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Transactional;

/** Jobs 6 and 7: container-managed repositories under Spring JPA transactions with interceptors. */
class SpringTransactionTest {

   /** Records each callback with the TransactionContext data the service stored under "item". */
   static class Recorder implements TransactionInterceptor {
      /**
       * Filled in the order the dispatcher makes its callbacks.
       */
      final List<String> events = new ArrayList<>();

      private void add(String event, TransactionContext ctx) {
         // The value is still null while the service has not yet stored it, which gives
         // "begin:null".
         events.add(event + ":" + ctx.getData("item"));
      }

      public void afterTransactionBegin(TransactionContext ctx) { add("begin", ctx); }
      public void beforeTransactionCommit(TransactionContext ctx) { add("beforeCommit", ctx); }
      public void afterTransactionCommit(TransactionContext ctx) { add("commit", ctx); }
      public void afterTransactionRollback(TransactionContext ctx) { add("rollback", ctx); }
      public void afterTransactionCompletion(TransactionContext ctx) { add("completion", ctx); }
   }

   static class ItemService {
      @Autowired
      RepositoryFactory repositories;

      @Transactional
      public void add(String name, boolean fail) {
         // Runs after the transaction has begun, so only the phases after begin see the name.
         TransactionContext.currentTransactionContext().putData("item", name);
         repositories.getRepository(Item.class).create(new Item(name, 1));
         if (fail) {
            // Thrown after the create, so the rollback also undoes this insert.
            throw new IllegalStateException("refused " + name);
         }
      }
   }

   @Configuration
   @EnableTransactionManagement
   @Import({ RepositoryFactory.class, ItemService.class })
   static class Config {
      @Bean
      LocalContainerEntityManagerFactoryBean entityManagerFactory() {
         LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
         factory.setPersistenceUnitName(Dbs.UNIT);
         factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
         // create=true makes the in-memory database spring on first connection; it is separate
         // from the databases Dbs opens.
         factory.setJpaPropertyMap(Map.of("hibernate.connection.driver_class", Dbs.DERBY_DRIVER,
               "hibernate.connection.url", "jdbc:derby:memory:spring;create=true"));
         return factory;
      }

      @Bean
      HmsJpaTransactionManager transactionManager(EntityManagerFactory emf) {
         HmsJpaTransactionManager manager = new HmsJpaTransactionManager();
         // Gets the factory that the entityManagerFactory bean builds.
         manager.setEntityManagerFactory(emf);
         return manager;
      }

      @Bean
      Recorder recorder() {
         return new Recorder();
      }

      // The context runs init after construction; the recorder is the only interceptor.
      @Bean(initMethod = "init")
      TransactionInterceptorDispatcher dispatcher(Recorder recorder) {
         return new TransactionInterceptorDispatcher(List.of(recorder));
      }

      // The context runs initContainerEntityManager, and RepositoryFactory returns this bean for
      // Item.
      @Bean(initMethod = "initContainerEntityManager")
      EntityAdapter<Item> items() {
         return new EntityAdapter<>(Item.class);
      }

      @Bean(initMethod = "initContainerEntityManager")
      EntityAdapter<Tag> tags() {
         return new EntityAdapter<>(Tag.class);
      }
   }

   private static AnnotationConfigApplicationContext context;

   @BeforeAll
   static void start() {
      context = new AnnotationConfigApplicationContext(Config.class);
   }

   @AfterAll
   static void stop() {
      context.close();
   }

   /** RepositoryFactory hands out the repository of each entity class. */
   @Test
   void repositoryByEntityClass() {
      RepositoryFactory factory = context.getBean(RepositoryFactory.class);
      // assertSame requires the very bean instances, not equal copies.
      assertSame(context.getBean("items"), factory.getRepository(Item.class));
      assertSame(context.getBean("tags"), factory.getRepository(Tag.class));
   }

   /** A @Transactional method commits or rolls back, the interceptor sees each phase with the context data. */
   @Test
   void transactionsWithInterceptor() {
      ItemService service = context.getBean(ItemService.class);
      Recorder recorder = context.getBean(Recorder.class);
      Repository<Item> items = context.getBean(RepositoryFactory.class).getRepository(Item.class);

      service.add("a", false);
      // Expected events: begin sees null, while the commit phases and completion see a.
      assertEquals(List.of("begin:null", "beforeCommit:a", "commit:a", "completion:a"), recorder.events);
      assertEquals(1, items.count());
      // No transaction context is left on the thread once the call returns.
      assertNull(TransactionContext.currentTransactionContext());

      recorder.events.clear();
      assertThrows(IllegalStateException.class, () -> service.add("b", true));
      // A failed call has no beforeCommit or commit, only rollback and then completion.
      assertEquals(List.of("begin:null", "rollback:b", "completion:b"), recorder.events);
      // Still 1, since b's insert was rolled back.
      assertEquals(1, items.count());
   }
}
