/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.sso.client.impl;

import com.vmware.vim.sso.client.SamlToken;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A token as the stand-in STS issues it, in a plain XML form of its own:
 * <pre>
 * &lt;Token ID=".." Subject=".." NotBefore="(ISO instant)" NotOnOrAfter=".." Renewable="true|false"
 *        Delegable="true|false" [DelegateTo=".."]&gt;
 *   [&lt;Confirmation&gt;(Base64 DER of the holder-of-key certificate)&lt;/Confirmation&gt;]
 *   &lt;Signature&gt;(Base64 SHA256withRSA of the document without this element, by the issuer)&lt;/Signature&gt;
 * &lt;/Token&gt;
 * </pre>
 * A bearer token has no Confirmation.
 */
public final class XmlToken implements SamlToken, Serializable {
   private static final long serialVersionUID = 1L;
   private final String id;
   private final String subject;
   private final Date start;
   private final Date expiry;
   private final boolean renewable;
   private final boolean delegable;
   private final String delegateTo;
   private final X509Certificate confirmation;
   private final byte[] signature;

   private XmlToken(String id, String subject, Date start, Date expiry, boolean renewable, boolean delegable,
         String delegateTo, X509Certificate confirmation, byte[] signature) {
      this.id = id;
      this.subject = subject;
      this.start = new Date(start.getTime());
      this.expiry = new Date(expiry.getTime());
      this.renewable = renewable;
      this.delegable = delegable;
      this.delegateTo = delegateTo;
      this.confirmation = confirmation;
      this.signature = signature;
   }

   /** A token signed by the issuer's key. */
   public static XmlToken issue(String id, String subject, Date start, Date expiry, boolean renewable, boolean delegable,
         String delegateTo, X509Certificate confirmation, PrivateKey issuerKey) {
      XmlToken unsigned = new XmlToken(id, subject, start, expiry, renewable, delegable, delegateTo, confirmation, null);
      try {
         Signature s = Signature.getInstance("SHA256withRSA");
         s.initSign(issuerKey);
         s.update(unsigned.body().getBytes(StandardCharsets.UTF_8));
         return new XmlToken(id, subject, start, expiry, renewable, delegable, delegateTo, confirmation, s.sign());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot sign the token", e);
      }
   }

   /** Reads a token written by toXml; its signature is not checked here (see isIssuedBy). */
   public static XmlToken fromXml(String xml) {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         // Only this stub's own Token element is read; a SAML 2.0 assertion, the form of token the
         // vSphere STS issues, has another root element and is rejected here as not a token.
         Element token = factory.newDocumentBuilder()
               .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
         if (!"Token".equals(token.getTagName())) {
            throw new IllegalArgumentException("Not a token: " + token.getTagName());
         }
         String confirmation = text(token, "Confirmation");
         String signature = text(token, "Signature");
         return new XmlToken(token.getAttribute("ID"), token.getAttribute("Subject"),
               Date.from(Instant.parse(token.getAttribute("NotBefore"))),
               Date.from(Instant.parse(token.getAttribute("NotOnOrAfter"))),
               Boolean.parseBoolean(token.getAttribute("Renewable")), Boolean.parseBoolean(token.getAttribute("Delegable")),
               token.hasAttribute("DelegateTo") ? token.getAttribute("DelegateTo") : null,
               confirmation == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
                     .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(confirmation))),
               signature == null ? null : Base64.getDecoder().decode(signature));
      } catch (IllegalArgumentException e) {
         throw e;
      } catch (Exception e) {
         throw new IllegalArgumentException("Not a readable token: " + e, e);
      }
   }

   private static String text(Element parent, String name) {
      return parent.getElementsByTagName(name).getLength() == 0 ? null
            : parent.getElementsByTagName(name).item(0).getTextContent().trim();
   }

   /** Whether the issuer with this certificate signed the token as it reads now. */
   public boolean isIssuedBy(X509Certificate issuer) {
      if (signature == null) {
         return false;
      }
      try {
         Signature s = Signature.getInstance("SHA256withRSA");
         s.initVerify(issuer.getPublicKey());
         s.update(body().getBytes(StandardCharsets.UTF_8));
         return s.verify(signature);
      } catch (GeneralSecurityException e) {
         return false;
      }
   }

   /** The document without its signature: what the issuer signs. */
   private String body() {
      StringBuilder xml = new StringBuilder("<Token ID=\"").append(escape(id)).append("\" Subject=\"").append(escape(subject))
            .append("\" NotBefore=\"").append(start.toInstant()).append("\" NotOnOrAfter=\"").append(expiry.toInstant())
            .append("\" Renewable=\"").append(renewable).append("\" Delegable=\"").append(delegable).append('"');
      if (delegateTo != null) {
         xml.append(" DelegateTo=\"").append(escape(delegateTo)).append('"');
      }
      xml.append('>');
      if (confirmation != null) {
         try {
            xml.append("<Confirmation>").append(Base64.getEncoder().encodeToString(confirmation.getEncoded()))
                  .append("</Confirmation>");
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
         }
      }
      return xml.append("</Token>").toString();
   }

   private static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
   }

   @Override
   public String toXml() {
      String body = body();
      if (signature == null) {
         return body;
      }
      return body.substring(0, body.length() - "</Token>".length()) + "<Signature>"
            + Base64.getEncoder().encodeToString(signature) + "</Signature></Token>";
   }

   @Override public String getId() { return id; }
   @Override public String getSubject() { return subject; }
   @Override public Date getStartTime() { return new Date(start.getTime()); }
   @Override public Date getExpirationTime() { return new Date(expiry.getTime()); }
   @Override public boolean isRenewable() { return renewable; }
   public boolean isDelegable() { return delegable; }
   public String getDelegateTo() { return delegateTo; }
   @Override public X509Certificate getConfirmationCertificate() { return confirmation; }

   @Override
   public String toString() {
      return "Token " + id + " of " + subject + " until " + expiry.toInstant();
   }
}
