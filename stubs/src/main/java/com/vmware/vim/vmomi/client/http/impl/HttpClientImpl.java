/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Request;
import com.vmware.vim.vmomi.client.common.Response;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The client that Client.Factory makes: each call of a stub is POSTed over HTTPS as a Wire.Call.
 * The server is reached at the URI, or at the default proxy, over TLS in both cases; it is trusted
 * as ThumbprintTrustManager decides, with the configured trust store. A signed call without a
 * private key (SignInfoImpl(null, token): a bearer token) carries the token unsigned. A call that
 * gets no answer fails with a ConnectionException whose cause tells why (a
 * CertificateValidationException for a rejected server). The configured ResultInterceptor sees each
 * call's result, fault or failure, and what it returns is what the caller gets.
 */
public class HttpClientImpl implements Client {
   private final URI uri;
   private final HttpClientConfiguration config;
   private final HttpConfiguration http;
   private final SSLSocketFactory socketFactory;
   private final javax.net.ssl.HostnameVerifier hostnameVerifier;
   private final ProtocolBinding binding;
   private volatile String cookie;
   private volatile boolean shutdown;

   public HttpClientImpl(URI uri, HttpClientConfiguration config) {
      this.uri = uri;
      this.config = config;
      this.http = config.getHttpConfiguration() != null ? config.getHttpConfiguration() : new HttpConfiguration();
      try {
         ThumbprintTrustManager trustManager = new ThumbprintTrustManager(http.getTrustStore(), http.getThumbprintVerifier());
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(keyManagers(), new TrustManager[] { trustManager }, null);
         this.socketFactory = new ProtocolsSocketFactory(context.getSocketFactory(), http.getEnabledProtocols());
         this.hostnameVerifier = trustManager.new HostnameVerifier();
      } catch (GeneralSecurityException | IOException e) {
         throw new ConnectionException("Cannot set up TLS for " + uri, e);
      }
      this.binding = new ProtocolBinding() {
         @Override public URI getEndpointUri() { return uri; }
         @Override public void send(Request request, Response response, boolean async) {
            throw new UnsupportedOperationException("calls go through the stubs");
         }
         // The session is the cookie the server set.
         @Override public Session getSession() { String c = cookie; return c == null ? null : createSession(c); }
         @Override public void setSession(Session session) { cookie = session == null ? null : session.getId(); }
         @Override public void clearSession() { cookie = null; }
         @Override public Session createSession(String id) { return () -> id; }
      };
   }

   /** The key store entry named by the key-store settings, presented as the client certificate. */
   private KeyManager[] keyManagers() throws GeneralSecurityException, IOException {
      KeyStore store = http.getKeyStore();
      if (store == null) {
         return null;
      }
      HttpConfiguration.KeyStoreConfig settings = http.getKeyStoreConfig();
      char[] password = settings.getKeyPassword() == null ? new char[0] : settings.getKeyPassword().toCharArray();
      String alias = settings.getKeyAlias();
      if (alias != null) {
         KeyStore one = KeyStore.getInstance(settings.getKeyStoreType() != null ? settings.getKeyStoreType() : KeyStore.getDefaultType());
         one.load(null, null);
         one.setKeyEntry(alias, store.getKey(alias, password), password, store.getCertificateChain(alias));
         store = one;
      }
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(store, password);
      return factory.getKeyManagers();
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, Stub.class }, new StubHandler(ref)));
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, String moId) {
      wsdlName name = type.getAnnotation(wsdlName.class);
      return createStub(type, new ManagedObjectReference(name != null ? name.value() : type.getSimpleName(), moId));
   }

   @Override
   public ProtocolBinding getBinding() {
      return binding;
   }

   @Override
   public void shutdown() {
      shutdown = true;
   }

   private final class StubHandler implements InvocationHandler {
      private final ManagedObjectReference ref;
      private volatile RequestContext context;

      StubHandler(ManagedObjectReference ref) {
         this.ref = ref;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
         if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
            case "equals":
               return proxy == args[0];
            case "hashCode":
               return System.identityHashCode(proxy);
            default:
               return "Stub " + ref;
            }
         }
         switch (method.getName()) {
         case "_getRef":
            return ref;
         case "_getRequestContext":
            return context;
         case "_setRequestContext":
            context = (RequestContext) args[0];
            return null;
         default:
            break;
         }
         Class<?>[] types = method.getParameterTypes();
         int count = types.length;
         boolean async = count > 0 && Future.class.isAssignableFrom(types[count - 1]);
         if (async) {
            count--;
         }
         Wire.Call call = new Wire.Call();
         call.target = uri;
         call.type = ref.getType();
         call.moId = ref.getValue();
         call.method = method.getName();
         call.parameterTypes = Arrays.stream(types, 0, count).map(Class::getName).toArray(String[]::new);
         call.args = args == null ? new Object[0] : Arrays.copyOf(args, count);
         call.context = new HashMap<>();
         SignInfo sign = null;
         InvocationContext invocation = invocation(method);
         for (Map.Entry<String, Object> e : requestContext(invocation).entrySet()) {
            if (e.getValue() instanceof SignInfo) {
               sign = (SignInfo) e.getValue();
            } else {
               call.context.put(e.getKey(), e.getValue());
            }
         }
         if (sign != null) {
            call.token = sign.getToken();
         }
         if (!async) {
            return answer(call, sign, invocation);
         }
         @SuppressWarnings("unchecked")
         Future<Object> future = (Future<Object>) args[count];
         SignInfo signInfo = sign;
         Executor executor = config.getExecutor() != null ? config.getExecutor() : Runnable::run;
         executor.execute(() -> {
            Object result;
            try {
               result = answer(call, signInfo, invocation);
            } catch (Exception e) {
               future.setException(e);
               return;
            }
            future.set(result);
         });
         return null;
      }

      /** The call of the method on this stub; its stub context is the configured one under the stub's own. */
      private InvocationContext invocation(Method method) {
         RequestContextImpl merged = new RequestContextImpl();
         if (config.getRequestContext() != null) {
            merged.putAll(config.getRequestContext());
         }
         if (context != null) {
            merged.putAll(context);
         }
         return new InvocationContext() {
            @Override public RequestContext getStubRequestContext() { return merged; }
            @Override public ManagedObjectReference getMoRef() { return ref; }
            @Override public Method getMethod() { return method; }
            @Override public ProtocolBinding getBinding() { return binding; }
         };
      }

      /** The context that is sent: the stub context, or the one a RequestContextProvider makes of the call. */
      private RequestContext requestContext(InvocationContext invocation) {
         RequestContextProvider provider = config.getRequestContextProvider();
         RequestContext provided = provider == null ? null : provider.getRequestContext(invocation);
         return provided != null ? provided : invocation.getStubRequestContext();
      }
   }

   /** The result of the call, or its fault or failure thrown, each as the configured ResultInterceptor gives it back. */
   private Object answer(Wire.Call call, SignInfo sign, InvocationContext invocation) {
      ResultInterceptor interceptor = config.getResultInterceptor();
      Wire.Reply reply;
      try {
         reply = send(call, sign);
      } catch (IOException | GeneralSecurityException | ClassNotFoundException e) {
         Throwable cause = e;
         for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateValidationException) {
               cause = t;
            }
         }
         Exception failure = new ConnectionException(call.type + "." + call.method + " at " + uri + " failed: " + e, cause);
         throw unchecked(interceptor == null ? failure : interceptor.handleException(failure, invocation));
      }
      if (reply.fault != null) {
         Exception fault = reply.fault instanceof Exception ? (Exception) reply.fault : new RuntimeException(reply.fault);
         throw unchecked(interceptor == null ? fault : interceptor.handleSoapFault(fault, invocation));
      }
      return interceptor == null ? reply.result : interceptor.handleReturnVal(reply.result, invocation);
   }

   private static RuntimeException unchecked(Exception e) {
      return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
   }

   private Wire.Reply send(Wire.Call call, SignInfo sign) throws IOException, GeneralSecurityException, ClassNotFoundException {
      if (shutdown) {
         throw new IOException("the client is shut down");
      }
      call.cookie = cookie;
      byte[] body = Wire.write(call);
      String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
      // Through a proxy the request goes to the proxy, and the call names its target. The only
      // server here, the appliance, speaks TLS only, so TLS is used whatever the scheme.
      URL url = http.getDefaultProxyHost() == null ? new URL("https", uri.getHost(), uri.getPort(), path)
            : new URL("https", http.getDefaultProxyHost(), http.getDefaultProxyPort(), path);
      HttpsURLConnection con = (HttpsURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
      con.setSSLSocketFactory(socketFactory);
      con.setHostnameVerifier(hostnameVerifier);
      con.setConnectTimeout(http.getConnectTimeoutMs());
      con.setReadTimeout(http.getTimeoutMs());
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      // In this stub a call travels as a serialized Java object, whereas the vSphere API exchanges
      // SOAP XML messages.
      con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
      con.setRequestProperty("Connection", "close");
      if (sign != null && sign.getPrivateKey() != null) {
         con.setRequestProperty(Wire.SIGNATURE, Base64.getEncoder().encodeToString(sign(body, sign.getPrivateKey())));
      }
      try (OutputStream out = con.getOutputStream()) {
         out.write(body);
      }
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
         throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage() + " from " + url);
      }
      try (InputStream in = con.getInputStream()) {
         Wire.Reply reply = (Wire.Reply) Wire.read(in);
         if (reply.cookie != null) {
            cookie = reply.cookie;
         }
         return reply;
      }
   }

   private static byte[] sign(byte[] body, PrivateKey key) throws GeneralSecurityException {
      Signature signature = Signature.getInstance("SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm()));
      signature.initSign(key);
      signature.update(body);
      return signature.sign();
   }

   /** Enables only the configured protocols (those the JDK knows) on each socket. */
   private static final class ProtocolsSocketFactory extends SSLSocketFactory {
      private final SSLSocketFactory factory;
      private final String[] protocols;

      ProtocolsSocketFactory(SSLSocketFactory factory, String[] protocols) {
         this.factory = factory;
         this.protocols = protocols;
      }

      private Socket enable(Socket socket) {
         if (protocols != null) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            ssl.setEnabledProtocols(Arrays.stream(protocols).filter(supported::contains).toArray(String[]::new));
         }
         return socket;
      }

      @Override public Socket createSocket() throws IOException { return enable(factory.createSocket()); }
      @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
         return enable(factory.createSocket(s, host, port, autoClose));
      }
      @Override public Socket createSocket(String host, int port) throws IOException { return enable(factory.createSocket(host, port)); }
      @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
         return enable(factory.createSocket(host, port, local, localPort));
      }
      @Override public Socket createSocket(InetAddress host, int port) throws IOException { return enable(factory.createSocket(host, port)); }
      @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
         return enable(factory.createSocket(host, port, local, localPort));
      }
      @Override public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
      @Override public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }
   }
}
