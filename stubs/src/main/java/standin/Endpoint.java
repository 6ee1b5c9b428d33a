/* Stand-in for the servers this project talks to (no vendor code): one service path of the appliance. */
package standin;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.http.impl.Wire;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One service path of the appliance (such as /sdk): the managed objects registered there by
 * reference, and the sessions, found by the cookie each call carries. A call is served by the
 * public method of the object's implementation with the call's name and parameter types (the
 * synchronous form of the call). Unless that method is marked NoSession, the call needs a session.
 */
public class Endpoint {
   private static final ThreadLocal<Caller> CALLER = new ThreadLocal<>();
   private final Map<ManagedObjectReference, Object> objects = new ConcurrentHashMap<>();
   private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();

   /** Marks a method that may be called without a session. */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.METHOD)
   public @interface NoSession {
   }

   /** The call being served, and who made it. */
   public static final class Caller {
      public final Wire.Call call;
      /** The TLS client certificate chain, or null. */
      public final X509Certificate[] certificates;
      /** The signature of a signed call (over the call's serialized bytes, body), or null. */
      public final byte[] signature;
      private final byte[] body;
      private String cookie;
      private UserSession session;

      Caller(Wire.Call call, byte[] body, X509Certificate[] certificates, byte[] signature, String cookie, UserSession session) {
         this.call = call;
         this.body = body;
         this.certificates = certificates;
         this.signature = signature;
         this.cookie = cookie;
         this.session = session;
      }

      public UserSession getSession() { return session; }

      /** Whether the call is signed with the private key of the certificate (as the SDK's client signs). */
      public boolean signedBy(X509Certificate cert) {
         if (signature == null || cert == null) {
            return false;
         }
         String algorithm = cert.getPublicKey().getAlgorithm();
         try {
            Signature verifier = Signature.getInstance("SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm));
            verifier.initVerify(cert.getPublicKey());
            verifier.update(body);
            return verifier.verify(signature);
         } catch (GeneralSecurityException e) {
            return false;
         }
      }
   }

   /** The call being served on this thread. */
   public static Caller caller() {
      return CALLER.get();
   }

   public ManagedObjectReference register(String type, String moId, Object implementation) {
      ManagedObjectReference ref = new ManagedObjectReference(type, moId);
      objects.put(ref, implementation);
      return ref;
   }

   public void unregister(ManagedObjectReference ref) {
      objects.remove(ref);
   }

   /** The implementation registered for the reference, or null. */
   public Object lookup(ManagedObjectReference ref) {
      return objects.get(new ManagedObjectReference(ref.getType(), ref.getValue()));
   }

   /** Starts a session for the user on the calling client, in place of the one it had. */
   public UserSession login(String userName) {
      Caller caller = caller();
      logout();
      UserSession session = new UserSession();
      session.setKey(UUID.randomUUID().toString());
      session.setUserName(userName);
      session.setLoginTime(Calendar.getInstance());
      caller.cookie = UUID.randomUUID().toString();
      caller.session = session;
      sessions.put(caller.cookie, session);
      return session;
   }

   /** Ends the calling client's session. */
   public void logout() {
      Caller caller = caller();
      if (caller.cookie != null) {
         sessions.remove(caller.cookie);
      }
      caller.cookie = null;
      caller.session = null;
   }

   /** The live session with the key, or null. */
   public UserSession session(String sessionKey) {
      return sessions.values().stream().filter(s -> s.getKey().equals(sessionKey)).findFirst().orElse(null);
   }

   /** The session of the cookie, or null. */
   public UserSession sessionOfCookie(String cookie) {
      return cookie == null ? null : sessions.get(cookie);
   }

   /** Ends every session. */
   public void endSessions() {
      sessions.clear();
   }

   public boolean isActive(String sessionKey, String userName) {
      return sessions.values().stream().anyMatch(s -> s.getKey().equals(sessionKey) && s.getUserName().equals(userName));
   }

   /** Serves the call read from body. */
   public Wire.Reply serve(Wire.Call call, byte[] body, X509Certificate[] certificates, byte[] signature) {
      UserSession session = call.cookie == null ? null : sessions.get(call.cookie);
      Caller caller = new Caller(call, body, certificates, signature, session == null ? null : call.cookie, session);
      Wire.Reply reply = new Wire.Reply();
      CALLER.set(caller);
      try {
         Object implementation = objects.get(new ManagedObjectReference(call.type, call.moId));
         if (implementation == null) {
            throw new ManagedObjectNotFound();
         }
         Method method = method(implementation, call);
         if (session == null && !method.isAnnotationPresent(NoSession.class)) {
            throw new NotAuthenticated();
         }
         reply.result = method.invoke(implementation, call.args);
      } catch (InvocationTargetException e) {
         reply.fault = e.getCause();
      } catch (RuntimeException | IllegalAccessException e) {
         reply.fault = e;
      } finally {
         CALLER.remove();
      }
      reply.cookie = caller.cookie;
      return reply;
   }

   private static Method method(Object implementation, Wire.Call call) {
      for (Method m : implementation.getClass().getMethods()) {
         if (m.getName().equals(call.method)
               && Arrays.equals(Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(), call.parameterTypes)) {
            return m;
         }
      }
      throw new RuntimeFault(call.type + " has no method " + call.method + Arrays.toString(call.parameterTypes));
   }
}
