/*
 * Persisted record of the local server. It adds the trust method, a database version string, an
 * aggregate counter and a post-upgrade version to the server fields it inherits.
 */
package com.vmware.jvsl.sessions.db.entitites;

import com.vmware.jvsl.sessions.net.TrustMethod;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class LocalServerEntity extends VmomiServerEntityBase {

   private static final long serialVersionUID = 5682395531082028221L;

   @Column(nullable = false)
   private TrustMethod trustMethod;

   /**
    * The column is declared non-null and at most 64 characters long.
    */
   @Column(nullable = false, length = 64)
   private String dbVersion;

   /* aggregate version tracks versions of objects aggregated into the local
    * site */
   private long aggregateVersion;

   /* post upgrade script version ran */
   @Column(length = 32)
   private String postUpgradeVersion;

   public TrustMethod getTrustMethod() {
      return trustMethod;
   }

   public void setTrustMethod(final TrustMethod trustMethod) {
      this.trustMethod = trustMethod;
   }

   public String getDbVersion() {
      return dbVersion;
   }

   public void setDbVersion(final String dbVersion) {
      this.dbVersion = dbVersion;
   }

   public long getAggregateVersion() {
      return this.aggregateVersion;
   }

   /**
    * Pre-increments and returns the new value: a stored 4 becomes 5 and 5 is returned. The change
    * is kept only once the entity is saved.
    */
   public long updateAggregateVersion() {
      return ++aggregateVersion;
   }

   public String getPostUpgradeVersion() {
      return this.postUpgradeVersion;
   }

   public void setPostUpgradeVersion(String postUpgradeVersion) {
      this.postUpgradeVersion = postUpgradeVersion;
   }
}
