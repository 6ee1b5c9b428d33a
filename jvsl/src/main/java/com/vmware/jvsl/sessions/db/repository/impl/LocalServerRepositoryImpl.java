/*
 * Finds the local site record through the generic EntityAdapter. The constructors only pass the
 * entity class and whatever persistence handle the caller has: none, a DatabaseService, an
 * EntityManager, or an EntityManager with a transaction. getLocalSite loads every
 * LocalServerEntity row and returns the first one. It throws NotInitializedException when the
 * table is empty. It logs an error and carries on when more than one row exists.
 */
package com.vmware.jvsl.sessions.db.repository.impl;

import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.util.Exceptions;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalServerRepositoryImpl extends EntityAdapter<LocalServerEntity> implements LocalServerRepository {

   public static final Logger log = LoggerFactory.getLogger(LocalServerRepositoryImpl.class.getCanonicalName());

   public LocalServerRepositoryImpl() {
      super(LocalServerEntity.class);
   }

   public LocalServerRepositoryImpl(DatabaseService db) {
      super(LocalServerEntity.class, db);
   }

   public LocalServerRepositoryImpl(EntityManager em) {
      super(LocalServerEntity.class, em);
   }

   public LocalServerRepositoryImpl(EntityManager em, EntityTransaction tx) {
      super(LocalServerEntity.class, em, tx);
   }

   @Override
   public LocalServerEntity getLocalSite() throws NotInitializedException {
      // Loads every row, since exactly one local site is expected.
      List<LocalServerEntity> localSites = list();
      if (localSites.isEmpty()) {
         throw new NotInitializedException("Missing local site data.");
      } else if (localSites.size() != 1) {
         log.error("More than one data present for local site. Using the first one." + Exceptions.getStackTrace());
      }
      return localSites.get(0);
   }

}
