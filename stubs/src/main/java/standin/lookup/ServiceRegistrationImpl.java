/* Stand-in for the Lookup Service this project talks to (no vendor code): what the appliance serves at PATH. */
package standin.lookup;

import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.binding.lookup.ServiceRegistration.SetSpec;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.client.impl.XmlToken;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import standin.Endpoint;
import standin.Endpoint.NoSession;
import standin.pbm.Pbm;
import standin.sts.Sts;

/**
 * The service registrations of the Lookup Service: those of the appliance's own services, pointing
 * back at it with its certificate, and those of the registrations file. Settings:
 * <ul>
 * <li>site: the site id (default "default-site"), node: the node id of the own services, vcUuid:
 * the VC instance UUID, which is the id of the VC's registration (both a new UUID by default);</li>
 * <li>registrations: a properties file of further registrations, keyed "id.field" (the id is the
 * text before the first dot): product, type, name, site, node, owner, version,
 * endpoint.N=protocol endpointType url (a url that names no host is the appliance's, with its
 * certificate), attribute.KEY=value.</li>
 * </ul>
 * Anyone may read; set needs a call signed with a holder-of-key token of the appliance's STS.
 */
public class ServiceRegistrationImpl {
   public static final String PATH = "/lookupservice/sdk";
   private final String siteId;
   private final Sts sts;
   private final Map<String, ServiceType> types = new LinkedHashMap<>();
   private final Map<String, Info> infos = new LinkedHashMap<>();

   private ServiceRegistrationImpl(String siteId, Sts sts) {
      this.siteId = siteId;
      this.sts = sts;
   }

   /** The Lookup Service of the appliance at base (https://host:port), whose certificate is given. */
   public static Endpoint create(Properties settings, URI base, X509Certificate certificate, Sts sts) throws IOException {
      ServiceRegistrationImpl ls = new ServiceRegistrationImpl(settings.getProperty("site", "default-site"), sts);
      String node = settings.getProperty("node", UUID.randomUUID().toString());
      String[] trust = { base64(certificate) };
      String cis = "com.vmware.cis";
      String vapi = "vapi.json.https";
      ls.own(settings.getProperty("vcUuid", UUID.randomUUID().toString()), cis, "vcenterserver", node, trust,
            endpoint("vmomi", "com.vmware.vim", base.resolve("/sdk")));
      ls.own(node + ":sso", cis, "cs.identity", node, trust,
            endpoint("vmomi", "com.vmware.cis.cs.identity.admin", base.resolve("/sso-adminserver/sdk")),
            endpoint("wsTrust", "com.vmware.cis.cs.identity.sso", base.resolve(Sts.PATH)));
      ls.own(node + ":pbm", "com.vmware.vim.sms", "sms", node, trust, endpoint("https", "com.vmware.vim.pbm", base.resolve(Pbm.PATH)));
      ls.infos.get(node + ":pbm").setOwnerId(Pbm.owner(settings));
      ls.own(node + ":inventory", cis, "cs.inventory", node, trust,
            endpoint("http", "com.vmware.cis.inventory", base.resolve("/invsvc")));
      ls.own(node + ":tokenservice", "com.vmware.vcenter.tokenservice", "tokenservice", node, trust,
            endpoint(vapi, "com.vmware.vcenter.tokenservice.vapi", base.resolve("/api")));
      ls.own(node + ":svcaccountmgmt", "com.vmware.vcenter.svcaccountmgmt", "svcaccountmgmt", node, trust,
            endpoint(vapi, "com.vmware.vcenter.svcaccountmgmt.vapi", base.resolve("/api")));
      ls.own(node + ":vlcm", "com.vmware.vum", "client", node, trust, endpoint(vapi, "com.vmware.vum.vapi", base.resolve("/api")));
      if (settings.getProperty("registrations") != null) {
         ls.load(settings.getProperty("registrations"), node, base, trust);
      }

      Endpoint endpoint = new Endpoint();
      ServiceContent content = new ServiceContent();
      content.setServiceRegistration(endpoint.register("LookupServiceRegistration", "ServiceRegistration", ls));
      endpoint.register("LookupServiceInstance", "ServiceInstance", new Root(content));
      return endpoint;
   }

   private void own(String id, String product, String type, String node, String[] trust,
         ServiceRegistration.Endpoint... endpoints) {
      Info info = new Info();
      info.setServiceId(id);
      info.setSiteId(siteId);
      info.setNodeId(node);
      info.setServiceNameDefault(type);
      for (ServiceRegistration.Endpoint e : endpoints) {
         e.setSslTrust(trust);
      }
      info.setServiceEndpoints(endpoints);
      types.put(id, new ServiceType(product, type));
      infos.put(id, info);
   }

   private void load(String file, String node, URI base, String[] trust) throws IOException {
      Properties p = new Properties();
      try (Reader in = Files.newBufferedReader(Paths.get(file))) {
         p.load(in);
      }
      Map<String, Map<String, String>> byId = new LinkedHashMap<>();
      for (String key : new TreeSet<>(p.stringPropertyNames())) {
         int dot = key.indexOf('.');
         if (dot <= 0) {
            throw new IllegalArgumentException("Not id.field in " + file + ": " + key);
         }
         byId.computeIfAbsent(key.substring(0, dot), id -> new TreeMap<>()).put(key.substring(dot + 1), p.getProperty(key));
      }
      for (Map.Entry<String, Map<String, String>> registration : byId.entrySet()) {
         Map<String, String> fields = registration.getValue();
         Info info = new Info();
         info.setServiceId(registration.getKey());
         info.setServiceNameDefault(fields.get("name"));
         info.setSiteId(fields.getOrDefault("site", siteId));
         info.setNodeId(fields.getOrDefault("node", node));
         info.setOwnerId(fields.get("owner"));
         info.setServiceVersion(fields.get("version"));
         List<ServiceRegistration.Endpoint> endpoints = new ArrayList<>();
         List<Attribute> attributes = new ArrayList<>();
         for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().startsWith("endpoint.")) {
               String[] parts = field.getValue().trim().split("\\s+");
               URI url = URI.create(parts[2]);
               ServiceRegistration.Endpoint e = endpoint(parts[0], parts[1], base.resolve(url));
               e.setSslTrust(url.getHost() == null ? trust : null);
               endpoints.add(e);
            } else if (field.getKey().startsWith("attribute.")) {
               attributes.add(new Attribute(field.getKey().substring("attribute.".length()), field.getValue()));
            }
         }
         info.setServiceEndpoints(endpoints.toArray(new ServiceRegistration.Endpoint[0]));
         info.setServiceAttributes(attributes.toArray(new Attribute[0]));
         types.put(info.getServiceId(), new ServiceType(fields.get("product"), fields.get("type")));
         infos.put(info.getServiceId(), info);
      }
   }

   private static ServiceRegistration.Endpoint endpoint(String protocol, String type, URI url) {
      ServiceRegistration.Endpoint e = new ServiceRegistration.Endpoint();
      e.setEndpointType(new EndpointType(protocol, type));
      e.setUrl(url);
      return e;
   }

   private static String base64(X509Certificate certificate) {
      try {
         return Base64.getEncoder().encodeToString(certificate.getEncoded());
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /** The registrations that match every part the filter gives; one endpoint must match the endpoint type. */
   @NoSession
   public synchronized Info[] list(Filter filter) {
      return infos.values().stream().filter(info -> matches(filter, info)).toArray(Info[]::new);
   }

   private boolean matches(Filter filter, Info info) {
      if (filter == null) {
         return true;
      }
      ServiceType type = types.get(info.getServiceId());
      ServiceType wantedType = filter.getServiceType();
      EndpointType wantedEndpoint = filter.getEndpointType();
      return fits(filter.getSiteId(), info.getSiteId()) && fits(filter.getNodeId(), info.getNodeId())
            && (wantedType == null || fits(wantedType.getProduct(), type.getProduct()) && fits(wantedType.getType(), type.getType()))
            && (wantedEndpoint == null || info.getServiceEndpoints() != null && Arrays.stream(info.getServiceEndpoints())
                  .anyMatch(e -> fits(wantedEndpoint.getProtocol(), e.getEndpointType().getProtocol())
                        && fits(wantedEndpoint.getType(), e.getEndpointType().getType())));
   }

   /** A filter part that is not given fits anything. */
   private static boolean fits(String wanted, String value) {
      return wanted == null || wanted.equals(value);
   }

   @NoSession
   public synchronized Info get(String serviceId) {
      Info info = infos.get(serviceId);
      if (info == null) {
         throw new EntryNotFoundFault();
      }
      return info;
   }

   /**
    * Unlike the Lookup Service, which also serves create and delete, this stub can only change an
    * existing registration through set; every registration it lists is one built when the endpoint
    * is made.
    */
   @NoSession
   public synchronized void set(String serviceId, SetSpec spec) {
      XmlToken token = sts.callerToken();
      if (token == null || token.getConfirmationCertificate() == null) {
         throw new SecurityError();
      }
      Info info = get(serviceId);
      if (spec == null) {
         throw new InvalidArgument();
      }
      info.setServiceVersion(spec.getServiceVersion());
      info.setVendorNameResourceKey(spec.getVendorNameResourceKey());
      info.setVendorNameDefault(spec.getVendorNameDefault());
      info.setVendorProductInfoResourceKey(spec.getVendorProductInfoResourceKey());
      info.setVendorProductInfoDefault(spec.getVendorProductInfoDefault());
      info.setServiceEndpoints(spec.getServiceEndpoints());
      info.setServiceAttributes(spec.getServiceAttributes());
      info.setServiceNameResourceKey(spec.getServiceNameResourceKey());
      info.setServiceNameDefault(spec.getServiceNameDefault());
      info.setServiceDescriptionResourceKey(spec.getServiceDescriptionResourceKey());
      info.setServiceDescriptionDefault(spec.getServiceDescriptionDefault());
   }

   @NoSession
   public String getSiteId() {
      return siteId;
   }

   /** The root object. */
   public static class Root {
      private final ServiceContent content;

      Root(ServiceContent content) {
         this.content = content;
      }

      @NoSession
      public ServiceContent retrieveServiceContent() {
         return content;
      }
   }
}
