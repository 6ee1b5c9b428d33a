/*
 * Fields shared by the server entities, mapped as a superclass so each subclass table gets these
 * columns under default names. It adds a generated primary key and a JPA version column for
 * optimistic locking. Connection data flows in through setters: the site name, protocol, address
 * and UUID are null-checked. The UUID and thumbprint are stored as strings and parsed back when
 * read. The accessors otherwise mirror VmomiServerEntity.
 */
package com.vmware.jvsl.sessions.db.entitites;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Protocol;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * The data model of a vSphere server.
 */
@MappedSuperclass
public class VmomiServerEntityBase {

   public String getSiteName() {
      return this.siteName;
   }

   public void setSiteName(final String site) {
      this.checkNullAndThrow(site, "Name of this server");
      this.siteName = site;
   }

   public Protocol getProtocol() {
      return this.protocol;
   }

   public void setProtocol(final Protocol protocol) {
      this.checkNullAndThrow(protocol, "Protocol");
      this.protocol = protocol;
   }

   public String getCertificate() {
      return this.certificate;
   }

   public void setCertificate(final String certificate) {
      this.certificate = certificate;
   }

   public Integer getPort() {
      return this.port;
   }

   public void setPort(final Integer port) {
      this.port = port;
   }

   public String getAddress() {
      return this.address;
   }

   public void setAddress(final String address) {
      this.checkNullAndThrow(address, "Address");
      this.address = address;
   }

   public String getPath() {
      return this.path;
   }

   public void setPath(final String path) {
      this.path = path;
   }

   /**
    * Parses the stored text each time; this throws when the UUID was never set, for example on an
    * entity whose setters were never called.
    */
   public UUID getUuid() {
      return UUID.fromString(this.uuid);
   }

   public void setUuid(final UUID uuid) {
      this.checkNullAndThrow(uuid, "Uuid");
      this.uuid = uuid.toString();
   }

   public String getUuidAsString() {
      return this.uuid;
   }

   public void setUuidAsString(String uuid) {
      this.checkNullAndThrow(uuid, "Uuid");
      this.uuid = uuid;
   }

   /**
    * Rejects null with IllegalArgumentException, e.g. label "Protocol" yields "Protocol cannot be
    * null."
    */
   public void checkNullAndThrow(Object o, String message) {
      if (o == null) {
         throw new IllegalArgumentException(message + " cannot be null.");
      }
   }

   /**
    * Creates a new CertificateThumbprint from the stored text on each call, so the returned object
    * does not track this entity; null stays null.
    */
   public CertificateThumbprint getThumbprint() {
      CertificateThumbprint result;
      if (this.thumbprint == null) {
         result = null;
      } else {
         result = CertificateThumbprint.fromString(this.thumbprint);
      }
      return result;
   }

   /**
    * Round-trips through getThumbprint, so the text returned is what
    * CertificateThumbprint.toString produces for the parsed value.
    */
   public String getThumbprintAsString() {
      CertificateThumbprint thumbprint = this.getThumbprint();
      return (thumbprint == null ? null : thumbprint.toString());
   }

   /**
    * Stores the thumbprint's toString() text, which is the form getThumbprint expects to parse;
    * null clears it.
    */
   public void setThumbprint(CertificateThumbprint thumbprint) {
      if (thumbprint == null) {
         this.thumbprint = null;
      } else {
         this.thumbprint = thumbprint.toString();
      }
   }

   /**
    * Assigned by the persistence provider under the AUTO strategy. As a primitive int it reads 0
    * until the entity is persisted.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   private int dbId;

   @Column(nullable = false)
   private String thumbprint;

   /**
    * TextType maps the certificate to an unbounded text column.
    */
   @Type(type = "org.hibernate.type.TextType")
   private String certificate;

   @Column(nullable = false)
   private String address;

   @Column(nullable = false)
   private Integer port;

   @Column(nullable = true)
   private String path;

   @Column(nullable = false)
   private String siteName;

   @Column(nullable = false)
   private Protocol protocol;

   @Column(nullable = false)
   private String uuid;

   /**
    * Reports the JPA-managed version. The provider changes this value on each update, and it is
    * separate from LocalServerEntity's aggregate version.
    */
   public long getVersion() {
      return this.internalJPAVersion;
   }

   public int getDbId() {
      return this.dbId;
   }

   @Version
   private long internalJPAVersion;

}
