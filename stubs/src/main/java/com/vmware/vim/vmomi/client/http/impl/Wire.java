/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.sso.client.SamlToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;

/**
 * What a call and its answer look like on the wire: Java-serialized, one per HTTPS POST. A signed
 * call carries the signature of the body, in Base64, in the header SIGNATURE.
 */
public final class Wire {
   public static final String SIGNATURE = "X-Call-Signature";

   private Wire() {
   }

   /** One call of a method of a managed object. */
   public static final class Call implements Serializable {
      private static final long serialVersionUID = 1L;
      /** The endpoint the client was made for; a proxy forwards by it. */
      public URI target;
      public String type;
      public String moId;
      public String method;
      /** Class names of the parameters, the trailing Future of an asynchronous form left out. */
      public String[] parameterTypes;
      public Object[] args;
      /** The request-context entries, the signing information left out. */
      public Map<String, Object> context;
      /** The session cookie the server gave this client last, or null. */
      public String cookie;
      /** The token of a signed call, or null. */
      public SamlToken token;
   }

   /** The answer: a result or a fault, and the session cookie from now on. */
   public static final class Reply implements Serializable {
      private static final long serialVersionUID = 1L;
      public Object result;
      public Throwable fault;
      public String cookie;
   }

   public static byte[] write(Object o) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(o);
      }
      return bytes.toByteArray();
   }

   public static Object read(InputStream in) throws IOException, ClassNotFoundException {
      return new ObjectInputStream(in).readObject();
   }
}
