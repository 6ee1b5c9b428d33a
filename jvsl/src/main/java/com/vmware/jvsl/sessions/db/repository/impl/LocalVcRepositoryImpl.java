package com.vmware.jvsl.sessions.db.repository.impl;

import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.util.Exceptions;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the local VC record through the generic EntityAdapter, whose constructors take the entity
 * class plus an optional DatabaseService, EntityManager, or EntityManager with a transaction.
 * getLocalVc loads every LocalVcEntity row and returns the first. An empty table raises
 * NotInitializedException. Extra rows cause an error log instead of a failure.
 */
public class LocalVcRepositoryImpl extends EntityAdapter<LocalVcEntity> implements LocalVcRepository {

   public static final Logger log = LoggerFactory.getLogger(LocalVcRepositoryImpl.class.getCanonicalName());

   public LocalVcRepositoryImpl() {
      super(LocalVcEntity.class);
   }

   public LocalVcRepositoryImpl(DatabaseService db) {
      super(LocalVcEntity.class, db);
   }

   public LocalVcRepositoryImpl(EntityManager em) {
      super(LocalVcEntity.class, em);
   }

   public LocalVcRepositoryImpl(EntityManager em, EntityTransaction tx) {
      super(LocalVcEntity.class, em, tx);
   }

   @Override
   public LocalVcEntity getLocalVc() throws NotInitializedException {
      // Loads every row, since exactly one local VC is expected.
      List<LocalVcEntity> localVcs = list();
      if (localVcs.isEmpty()) {
         throw new NotInitializedException("Missing local VC data.");
      } else if (localVcs.size() != 1) {
         log.error("More than one data present for local VC. Using the first one." + Exceptions.getStackTrace());
      }
      return localVcs.get(0);
   }

}
