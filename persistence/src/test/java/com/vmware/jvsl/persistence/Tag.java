package com.vmware.jvsl.persistence;

import javax.persistence.Entity;
import javax.persistence.Id;

/** Second test entity, so that repositories are told apart by type. */
@Entity
public class Tag {
   @Id
   public String name;
}
