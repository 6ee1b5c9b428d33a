package com.vmware.jvsl.persistence;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Version;

/** Test entity: a column named unlike its field, and a version for optimistic locking. */
@Entity
public class Item {
   @Id
   @GeneratedValue
   public Long id;
   @Column(name = "item_name")
   public String name;
   public int qty;
   @Version
   public int version;

   public Item() {
   }

   public Item(String name, int qty) {
      this.name = name;
      this.qty = qty;
   }
}
