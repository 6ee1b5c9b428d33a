/*
 * Negotiates the VMODL version for a connection by downloading the server's versions XML over an
 * async HTTP client. The response reaches a CompletableFuture through HttpResponseFuture, is
 * unmarshalled with JAXB, and pickVersion chooses a version. Choosing works on the namespace that
 * matches the fallback namespace: the first version in it, then its prior versions, that the
 * client's version map knows is used. Otherwise the fallback version built from the constructor's
 * default class is used. The HTTP client is created for each negotiation and closed after parsing,
 * after a failed request start, or after a failed request or an answer other than 200.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.jvsl.sessions.net.http.AsyncClientUtils;
import com.vmware.jvsl.sessions.net.impl.vmomiversion.VmomiNamespace;
import com.vmware.jvsl.sessions.net.impl.vmomiversion.VmomiNamespaces;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.client.http.impl.ClientExceptionTranslator;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vmomi connection implementation that resolves the vmomi version via downloading the versions.xml from the server.
 */
public abstract class VersionsXmlVmomiConnection<T extends VmomiConnectionContext> extends VmomiConnection<T> {

   /**
    * Adapts Apache's callback interface to a CompletableFuture, so the response can be chained
    * with thenCompose.
    */
   private static final class HttpResponseFuture extends CompletableFuture<HttpResponse> implements FutureCallback<HttpResponse> {

      @Override
      public void cancelled() {
         cancel(false);
      }

      @Override
      public void completed(HttpResponse response) {
         int code = response.getStatusLine().getStatusCode();
         // Any status other than 200 fails the future, so a redirect or 404 never reaches the
         // parser.
         if (code != HttpStatus.SC_OK) {
            String msg = String.format("Failed to download versions.xml: %s", response.getStatusLine());
            completeExceptionally(new TransportProtocolException(msg));
            return;
         }

         complete(response);
      }

      @Override
      public void failed(Exception exc) {
         // Transport failures are translated into the VMOMI client's exception types before they
         // complete the future.
         completeExceptionally(ClientExceptionTranslator.translate(exc));
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(VersionsXmlVmomiConnection.class);

   private static final JAXBContext JAXB_CONTEXT;

   private static final String URN_PREFIX = "urn:";

   /**
    * Prefix stripped from the namespace of the default version.
    */
   private static final String INTERNAL_PREFIX = "internal";

   static {
      // Built once for the class; if it cannot be created, class initialization fails with a
      // RuntimeException.
      try {
         JAXB_CONTEXT = JAXBContext.newInstance(VmomiNamespaces.class);
      } catch (JAXBException e) {
         throw new RuntimeException("Failed to create JAXB context", e);
      }
   }

   private static XMLInputFactory createXmlInputFactory() {
      XMLInputFactory factory = XMLInputFactory.newFactory();
      // External entities are disabled, so the downloaded XML cannot make the parser fetch other
      // resources.
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      return factory;
   }

   private static VmomiNamespaces parseEntity(HttpEntity entity) throws JAXBException, IOException, XMLStreamException {
      // Both the stream reader and the entity stream are closed, even if unmarshalling throws.
      try (InputStream is = entity.getContent()) {
         XMLStreamReader reader = createXmlInputFactory().createXMLStreamReader(is);
         try {
            Unmarshaller jaxbUnmarshaller = JAXB_CONTEXT.createUnmarshaller();
            return (VmomiNamespaces) jaxbUnmarshaller.unmarshal(reader);
         } finally {
            reader.close();
         }
      }
   }

   private final VmodlVersion fallbackVersion;

   private final String fallbackNs;

   /**
    * Creates connection instance.
    *
    * @param logger The connection's logger instance.
    * @param defaultPublicVersionClass The default vmodl version. Used when no compatible version is found.
    * @param scheduler {@link ScheduledExecutorService} to use for scheduling various tasks.
    * @param defaultNotifyExecutor The default {@link Executor} for notifications.
    */
   protected VersionsXmlVmomiConnection(Logger logger, Class<?> defaultPublicVersionClass, ScheduledExecutorService scheduler,
                                        Executor defaultNotifyExecutor) {
      super(logger, scheduler, defaultNotifyExecutor);

      VmodlVersion defaultVersion = VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(defaultPublicVersionClass);
      // Fails at construction if the default version class is not in the version map.
      fallbackVersion = Objects.requireNonNull(defaultVersion, "default version not loaded");

      String defaultNs = fallbackVersion.getNamespace();
      // Example: a default namespace "internalX" becomes "X", so it can match the public name the
      // server lists.
      if (defaultNs.startsWith(INTERNAL_PREFIX)) {
         defaultNs = defaultNs.substring(INTERNAL_PREFIX.length());
      }

      fallbackNs = defaultNs;
   }

   /**
    * Implements version negotiation by downloading the versions XML from the server.
    * In the namespace matching the fallback one, the namespace version and then its
    * prior versions are checked for one the client supports; otherwise the fallback
    * version is used.
    *
    * @return The completable future with the negotiated version.
    */
   @Override
   public final CompletableFuture<VmodlVersion> negotiateVersion(ClientCreationInfo createContext) {
      CloseableHttpAsyncClient httpClient;
      try {
         // Any failure while creating the client is returned as a failed future instead of being
         // thrown.
         httpClient = AsyncClientUtils.createClient(null, createContext.getThumbprintVerifier());
      } catch (Exception exc) {
         LOGGER.error("Failed to create http client: ", exc);
         return VmomiUtils.createFailedFuture(exc);
      }

      final HttpGet request = new HttpGet(createContext.getVersionsUri());
      HttpResponseFuture responseFuture = new HttpResponseFuture();
      try {
         httpClient.start();
         httpClient.execute(request, responseFuture);
      } catch (Exception exc) {
         LOGGER.error("Failed to do http GET: ", exc);
         // If the request cannot be started, the client is closed here because the completion path
         // below will never run; a failure to close is attached as suppressed.
         try {
            httpClient.close();
         } catch (IOException ioExc) {
            exc.addSuppressed(ioExc);
         }

         return VmomiUtils.createFailedFuture(exc);
      }

      // A failed request or a status other than 200 skips the parsing below, so the client is then
      // closed here, on the scheduler: the failure may come on one of the client's own threads.
      responseFuture.whenCompleteAsync((response, fault) -> {
         if (fault != null) {
            try {
               httpClient.close();
            } catch (IOException e) {
               // ignore
            }
         }
      }, scheduler);

      // Parsing runs when the response arrives. The client is closed in finally whether parsing
      // succeeds or not, and close errors are ignored.
      return responseFuture.thenCompose(response -> {
         VmomiNamespaces namespaces;
         try {
            namespaces = parseEntity(response.getEntity());
         } catch (Exception e) {
            return VmomiUtils.createFailedFuture(e);
         } finally {
            try {
               httpClient.close();
            } catch (IOException  e) {
               // ignore
            }
         }

         // pickVersion never returns null, so a successful parse always yields a version.
         return CompletableFuture.completedFuture(pickVersion(namespaces, createContext.getVersionsUri()));
      });
   }

   protected VmodlVersion pickVersion(VmomiNamespaces namespaces, URI versionsUri) {
      // A missing document or namespace list falls back instead of failing.
      if (namespaces == null || namespaces.namespaces == null) {
         LOGGER.warn("Incomplete versions response. Using {}.", fallbackVersion);
         return fallbackVersion;
      }

      // Only the first namespace whose name matches is considered.
      VmomiNamespace namespace = namespaces.namespaces.stream().filter(ns -> match(ns.name)).findFirst().orElse(null);
      if (namespace == null) {
         LOGGER.warn("No namespace {} found. Using default version {}.", fallbackNs, fallbackVersion);
         return fallbackVersion;
      }

      VmodlVersionMap supportedVersionsMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      // The server's current version in that namespace is tried first.
      VmodlVersion result = supportedVersionsMap.findVersion(fallbackNs, namespace.version, true);
      if (result != null) {
         LOGGER.info("Found compatible version {} for {}.", result, versionsUri);
         return result;
      }

      // Prior versions are tried in the order the document lists them, and the first one known
      // here wins.
      if (namespace.priorVersions != null) {
         for (String versionId : namespace.priorVersions) {
            result = supportedVersionsMap.findVersion(fallbackNs, versionId, true);
            if (result != null) {
               LOGGER.info("Found compatible version {} for {}.", result, versionsUri);
               return result;
            }
         }
      }

      LOGGER.info("No compatible version found. Using default {}", fallbackVersion);
      return fallbackVersion;
   }

   /**
    * Example: with fallbackNs "X", both "urn:X" and "X" match, but "urn:urn:X" does not, because
    * only one prefix is removed.
    */
   boolean match(String ns) {
      if (ns.startsWith(URN_PREFIX)) {
         ns = ns.substring(URN_PREFIX.length());
      }

      return fallbackNs.equals(ns);
   }
}
