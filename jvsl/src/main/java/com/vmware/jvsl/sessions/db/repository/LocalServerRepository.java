/*
 * Repository of local server records, adding a lookup for the single local site on top of the
 * generic Repository operations.
 */
package com.vmware.jvsl.sessions.db.repository;

import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;

public interface LocalServerRepository extends Repository<LocalServerEntity> {
   public LocalServerEntity getLocalSite() throws NotInitializedException;
}
