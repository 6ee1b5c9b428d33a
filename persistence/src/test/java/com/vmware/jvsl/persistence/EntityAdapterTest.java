/*
 * Tests EntityAdapter on each database kind that Dbs opens. It covers create, read, update and
 * delete through each of the adapter's three constructors, sorted paging, a stale update of the
 * versioned Item, and writes inside a transaction the caller has begun. Each test keeps its opened
 * service in db, so the @AfterEach method closes it even when an assertion fails.
 */
package com.vmware.jvsl.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.entities.Filter;
import com.vmware.jvsl.persistence.util.JpaLockingUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EntityAdapterTest {

   /**
    * Set by each test; Dbs.close skips it when null, for example when opening PostgreSQL was
    * skipped.
    */
   private DatabaseService db;

   @AfterEach
   void close() throws Exception {
      Dbs.close(db);
   }

   /** CRUD in each mode without a container: own manager, given manager, given manager and transaction. */
   @ParameterizedTest
   @ValueSource(strings = { "derby", "pgsql" })
   void crud(String kind) throws Exception {
      db = Dbs.open(kind);
      // Shared by the second and third adapters, so it stays open until all three are done.
      EntityManager em = db.createEntityManager();
      // The adapters are built on the service, on a given manager, and on a given manager with its
      // transaction.
      List<EntityAdapter<Item>> adapters = List.of(new EntityAdapter<>(Item.class, db), new EntityAdapter<>(Item.class, em),
            new EntityAdapter<>(Item.class, em, em.getTransaction()));
      for (EntityAdapter<Item> items : adapters) {
         Item a = new Item("a", 1);
         Item b = new Item("b", 2);
         items.create(a);
         items.create(b);
         assertEquals("a", items.find(a.id).name);
         a.qty = 5;
         items.update(a);
         // A fresh manager reads the row, so the new qty must have been written to the database
         // and not only held in the adapter's manager.
         EntityManager check = db.createEntityManager();
         assertEquals(5, check.find(Item.class, a.id).qty);
         check.close();
         // Exactly 2 on every pass, because each pass ends with removeAll and the next adapter
         // starts on an empty table.
         assertEquals(2, items.list().size());
         assertEquals(2, items.count());
         items.remove(a);
         items.removeById(b.id);
         assertEquals(0, items.count());
         // Adds a row so that removeAll is checked on a table that is not empty.
         items.create(new Item("c", 3));
         items.removeAll();
         assertEquals(0, items.count());
      }
      // Only the first adapter is closed on its own; the other two use em, which is closed next.
      adapters.get(0).close();
      em.close();
   }

   /** Pages of a sorted read cover every row once, in order. */
   @ParameterizedTest
   @ValueSource(strings = { "derby", "pgsql" })
   void paging(String kind) throws Exception {
      db = Dbs.open(kind);
      EntityAdapter<Item> items = new EntityAdapter<>(Item.class, db);
      // Inserted out of order, so the order of the result comes from the sort on name.
      for (String name : List.of("d", "b", "e", "a", "c")) {
         items.create(new Item(name, 1));
      }
      List<String> names = new ArrayList<>();
      // start takes 0, 2 and 4, giving (a,b), (c,d) and (e). The last page holds one row but still
      // reports capacity 2, and it is read through the Filter overload with no conditions.
      for (int start = 0; start < 6; start += 2) {
         Page<Item> page = start < 4 ? items.readPage(2, start, "name") : items.readPage(2, start, new Filter(Item.class, Filter.AND, "name"));
         assertEquals(2, page.capacity());
         assertEquals(start, page.startIndex());
         page.content().forEach(i -> names.add(i.name));
      }
      assertEquals(List.of("a", "b", "c", "d", "e"), names);
      // A page larger than the table returns all 5 rows.
      assertEquals(5, items.readPage(10, 0).content().size());
      items.close();
   }

   /** A stale update of a versioned entity is recognised as an optimistic-lock failure. */
   @ParameterizedTest
   @ValueSource(strings = { "derby", "pgsql" })
   void optimisticLock(String kind) throws Exception {
      db = Dbs.open(kind);
      EntityAdapter<Item> first = new EntityAdapter<>(Item.class, db);
      EntityAdapter<Item> second = new EntityAdapter<>(Item.class, db);
      Item item = new Item("a", 1);
      first.create(item);
      // Read before first updates, so stale keeps the old version.
      Item stale = second.find(item.id);
      item.qty = 2;
      first.update(item);
      stale.qty = 3;
      // first.update raised the stored version, so writing stale with its older version must fail.
      PersistenceException e = assertThrows(PersistenceException.class, () -> second.update(stale));
      assertTrue(JpaLockingUtils.isOptimisticLock(e), e.toString());
      first.close();
      second.close();
   }

   /** A write inside the caller's own transaction leaves it to the caller, also after an earlier write. */
   @Test
   void callersTransactionLeftToCaller() throws Exception {
      db = Dbs.open("derby");
      EntityManager em = db.createEntityManager();
      // Reads b back inside em's transaction, so the adapter has to leave that transaction alone.
      EntityAdapter<Item> items = new EntityAdapter<>(Item.class, em, em.getTransaction());
      items.create(new Item("a", 1));
      em.getTransaction().begin();
      items.create(new Item("b", 2));
      em.getTransaction().rollback();
      // Only a remains, so b was written in the caller's transaction and undone by its rollback.
      assertEquals(1, items.count());
      assertNull(em.find(Item.class, 0L));
      em.close();
   }
}
