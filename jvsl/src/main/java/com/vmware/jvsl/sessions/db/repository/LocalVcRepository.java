/*
 * Repository of local VC records, adding a lookup for the single local VC on top of the generic
 * Repository operations.
 */
package com.vmware.jvsl.sessions.db.repository;

import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;

public interface LocalVcRepository extends Repository<LocalVcEntity> {
   public LocalVcEntity getLocalVc() throws NotInitializedException;
}
