/*
 * Persisted record of the local VC; it adds nothing to the server fields it inherits.
 */
package com.vmware.jvsl.sessions.db.entitites;

import javax.persistence.Entity;

@Entity
public class LocalVcEntity extends VmomiServerEntityBase {

   private static final long serialVersionUID = 7839938582794582799L;

}
