/*
 * Embeddable group of server connection fields whose columns all carry a "vsrv_" prefix, so an
 * owning entity stores them inline in its own table. The UUID and certificate thumbprint are kept
 * as strings and converted on every read and write. Setters for the site name, protocol, address
 * and UUID reject null through checkNullAndThrow. The certificate, port and path setters accept
 * any value. Reads perform no checks, so a getter can fail when its field was never set.
 */
package com.vmware.jvsl.sessions.db.entitites;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Protocol;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

@Embeddable
public class VmomiServerEntity {

   public String getSiteName() {
      return siteName;
   }

   public void setSiteName(String siteName) {
      this.checkNullAndThrow(siteName, "Name of this server");
      this.siteName = siteName;
   }

   public Protocol getProtocol() {
      return protocol;
   }

   public void setProtocol(Protocol protocol) {
      this.checkNullAndThrow(protocol, "Protocol");
      this.protocol = protocol;
   }

   public String getCertificate() {
      return certificate;
   }

   public void setCertificate(String certificate) {
      this.certificate = certificate;
   }

   public Integer getPort() {
      return port;
   }

   public void setPort(Integer port) {
      this.port = port;
   }

   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.checkNullAndThrow(address, "Address");
      this.address = address;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   /**
    * Parses the stored string on each call; UUID.fromString throws if no UUID has been set yet.
    */
   public UUID getUuid() {
      return UUID.fromString(uuid);
   }

   public void setUuid(UUID uuid) {
      this.checkNullAndThrow(uuid, "Uuid");
      this.uuid = uuid.toString();
   }

   /**
    * Returns the raw column text without parsing it, so it cannot fail on an unset value.
    */
   public String getUuidAsString() {
      return uuid;
   }

   public void setUuidAsString(String uuid) {
      this.checkNullAndThrow(uuid, "Uuid");
      this.uuid = uuid;
   }

   /**
    * Throws IllegalArgumentException whose message is built from the label, e.g. "Address" gives
    * "Address cannot be null."
    */
   public void checkNullAndThrow(Object o, String message) {
      if (o == null) {
         throw new IllegalArgumentException(message + " cannot be null.");
      }
   }

   /**
    * Rebuilds the object from its stored text on every call, so callers get a new instance each
    * time; a null field gives null.
    */
   public CertificateThumbprint getThumbprint() {
      CertificateThumbprint result;
      if (thumbprint == null) {
         result = null;
      } else {
         result = CertificateThumbprint.fromString(thumbprint);
      }
      return result;
   }

   /**
    * Passes the value through getThumbprint rather than returning the field, so the result is
    * CertificateThumbprint's own rendering of the parsed value.
    */
   public String getThumbprintAsString() {
      CertificateThumbprint thumbprint = getThumbprint();
      return thumbprint == null ? null : thumbprint.toString();
   }

   /**
    * Null clears the field. Any other value is stored as its toString() text, which getThumbprint
    * later parses back.
    */
   public void setThumbprint(CertificateThumbprint thumbprint) {
      if (thumbprint == null) {
         this.thumbprint = null;
      } else {
         this.thumbprint = thumbprint.toString();
      }
   }

   @Column(name = "vsrv_thumbprint", nullable = false)
   private String thumbprint;

   /**
    * Hibernate's TextType maps this string to a long text column rather than a length-limited
    * varchar.
    */
   @Type(type = "org.hibernate.type.TextType")
   @Column(name = "vsrv_certificate")
   private String certificate;

   @Column(name = "vsrv_address", nullable = false)
   private String address;

   /**
    * A boxed Integer, so an unset port is null rather than 0.
    */
   @Column(name = "vsrv_port", nullable = false)
   private Integer port;

   @Column(name = "vsrv_path", nullable = true)
   private String path;

   @Column(name = "vsrv_sitename", nullable = false)
   private String siteName;

   @Column(name = "vsrv_protocol", nullable = false)
   private Protocol protocol;

   /**
    * Holds the text form of the UUID; both setUuid and setUuidAsString write here.
    */
   @Column(name = "vsrv_uuid", nullable = false)
   private String uuid;
}
