/*
 * Checks the persistence layer with an Item entity. For each database kind, EntityManagers from
 * Dbs.open must write and read across managers. HibernateDbType must map its names to loadable
 * driver and dialect classes. A Hibernate built from a raw driver class leaves the dialect unset
 * and still works after afterPropertiesSet, and exportSchema writes the DDL to a file.
 */
package com.vmware.jvsl.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.persistence.impl.Hibernate;
import com.vmware.jvsl.persistence.impl.HibernateDbType;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatabaseServiceTest {

   /** EmbeddedDerby and Hibernate("pgsql") hand out working EntityManagers until destroy. */
   @ParameterizedTest
   @ValueSource(strings = { "derby", "pgsql" })
   void handsOutEntityManagers(String kind) throws Exception {
      DatabaseService db = Dbs.open(kind);
      try {
         EntityManager em = db.createEntityManager();
         em.getTransaction().begin();
         // The write is committed and its manager closed before a second manager counts, so the
         // row is read from the database and not from one manager's context.
         em.persist(new Item("a", 1));
         em.getTransaction().commit();
         em.close();
         EntityManager other = db.createEntityManager();
         // A JPQL count returns a Long, hence 1L.
         assertEquals(1L, other.createQuery("select count(i) from Item i").getSingleResult());
         other.close();
      } finally {
         Dbs.close(db);
      }
   }

   /** The named types resolve to loadable drivers and dialects; any other string is a driver class. */
   @Test
   void dbTypes() throws Exception {
      for (HibernateDbType type : HibernateDbType.values()) {
         // fromValue reverses toString and is case-sensitive, as the PGSQL check below shows.
         assertEquals(type, HibernateDbType.fromValue(type.toString()));
         // Class.forName throws if the driver or dialect class can't be loaded, which fails the
         // test.
         Class.forName(type.getJdbcDriverClassName());
         Class.forName(type.getDialect());
      }
      assertThrows(IllegalArgumentException.class, () -> HibernateDbType.fromValue("PGSQL"));
      Hibernate h = new Hibernate(Dbs.UNIT, Dbs.DERBY_DRIVER, "jdbc:derby:memory:bydriver;create=true", "app", "");
      assertEquals(Dbs.DERBY_DRIVER, h.getProperty("hibernate.connection.driver_class"));
      // When a driver class is given directly, no dialect property is set.
      assertNull(h.getProperty("hibernate.dialect"));
      // afterPropertiesSet runs before createEntityManager; the in-memory Derby database starts
      // empty, so the count is 0.
      h.afterPropertiesSet();
      assertEquals(0L, h.createEntityManager().createQuery("select count(i) from Item i").getSingleResult());
      h.destroy();
   }

   /** exportSchema writes the unit's create and drop statements to one file. */
   @Test
   void exportSchema(@TempDir Path dir) throws Exception {
      Hibernate h = new Hibernate(Dbs.UNIT, Dbs.DERBY_DRIVER, "jdbc:derby:memory:ddl;create=true", "app", "");
      String file = dir.resolve("schema.sql").toString();
      // The statement delimiter is ';', which is why the expected drop statement ends with it.
      h.exportSchema(file, ";", false, false, false, false, false);
      String ddl = Files.readString(Path.of(file)).toLowerCase();
      assertTrue(ddl.contains("drop table item;"), ddl);
      assertTrue(ddl.contains("create table item (") && ddl.contains("item_name") && ddl.contains("create table tag ("), ddl);
   }
}
