/*
 * Tests queries built from Filter and run through EntityAdapter.find, on each database kind. It
 * covers every CompareCondition operator on qty and on name, AND and OR joins, a NotCondition with
 * a descending Sorter, and a projection onto two fields. Except for the last query, every filter
 * sorts by name, so each expected list is in name order: cd, ce, it's.
 */
package com.vmware.jvsl.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.jvsl.persistence.entities.CompareCondition;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.entities.Filter;
import com.vmware.jvsl.persistence.entities.NotCondition;
import com.vmware.jvsl.persistence.entities.Sorter;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Filter, sort and project through EntityAdapter.find(Filter). */
class FilterTest {

   private DatabaseService db;
   private EntityAdapter<Item> items;

   @AfterEach
   void close() throws Exception {
      // Stays null when opening the database failed or the test was skipped.
      if (items != null) {
         items.close();
      }
      Dbs.close(db);
   }

   private static CompareCondition cond(String op, String field, Object value) {
      return new CompareCondition(Item.class, op, field, value);
   }

   /**
    * Builds a Filter sorted by name that joins the conditions with AND or OR, and returns the
    * names of the matching Items.
    */
   private List<String> names(String joining, CompareCondition... conditions) {
      Filter filter = new Filter(Item.class, joining, "name");
      for (CompareCondition c : conditions) {
         filter.addCondition(c);
      }
      return items.find(filter).stream().map(i -> i.name).collect(Collectors.toList());
   }

   @ParameterizedTest
   @ValueSource(strings = { "derby", "pgsql" })
   void filterSortProject(String kind) throws Exception {
      db = Dbs.open(kind);
      items = new EntityAdapter<>(Item.class, db);
      // The quote in "it's" checks that EQUAL on name matches a value holding an apostrophe. The
      // field "name" is stored in the column item_name.
      items.create(new Item("it's", 1));
      items.create(new Item("cd", 2));
      items.create(new Item("ce", 3));

      assertEquals(List.of("cd", "ce"), names(Filter.AND, cond(CompareCondition.GRATER_THAN, "qty", 1)));
      assertEquals(List.of("cd", "ce"), names(Filter.AND, cond(CompareCondition.GREATER_THAN_OR_EQUAL, "qty", 2)));
      assertEquals(List.of("cd"), names(Filter.AND, cond(CompareCondition.EQUAL, "qty", 2)));
      assertEquals(List.of("it's"), names(Filter.AND, cond(CompareCondition.LESS_THAN, "qty", 2)));
      // qty <= 2 matches it's (1) and cd (2), listed by name as cd, it's.
      assertEquals(List.of("cd", "it's"), names(Filter.AND, cond(CompareCondition.LESS_THAN_OR_EQUAL, "qty", 2)));
      assertEquals(List.of("cd", "ce"), names(Filter.AND, cond(CompareCondition.LIKE, "name", "c%")));
      assertEquals(List.of("it's"), names(Filter.AND, cond(CompareCondition.EQUAL, "name", "it's")));
      // LIKE c% gives cd and ce, and qty > 2 keeps only ce (3).
      assertEquals(List.of("ce"), names(Filter.AND, cond(CompareCondition.LIKE, "name", "c%"), cond(CompareCondition.GRATER_THAN, "qty", 2)));
      // OR matches qty 1 (it's) or qty 3 (ce).
      assertEquals(List.of("ce", "it's"), names(Filter.OR, cond(CompareCondition.EQUAL, "qty", 1), cond(CompareCondition.EQUAL, "qty", 3)));

      // Built without a join word or a sort field; the sort is set below.
      Filter not = new Filter(Item.class);
      not.addCondition(new NotCondition(cond(CompareCondition.EQUAL, "qty", 2)));
      Sorter byQtyDesc = new Sorter(Item.class);
      byQtyDesc.addField("qty", Sorter.Order.DESC);
      not.setSorter(byQtyDesc);
      // With filtering fields set, each row is an Object[] of name and qty in this order instead
      // of an Item.
      not.setFilteringFields(List.of("name", "qty"));
      List<?> rows = items.find(not);
      assertEquals(2, rows.size());
      // NOT excludes cd (qty 2), and the descending qty sort puts ce (3) before it's (1).
      assertArrayEquals(new Object[] { "ce", 3 }, (Object[]) rows.get(0));
      assertArrayEquals(new Object[] { "it's", 1 }, (Object[]) rows.get(1));
   }
}
