/* Stand-in for the VC server this project talks to (no vendor code): a property collector and its filters. */
package standin.vc;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.InvalidCollectorVersion;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingObject;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertyChange;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.UpdateSet;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.WaitOptions;
import com.vmware.vim.vmomi.client.http.impl.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.Endpoint;

/**
 * A property of an object is read from the object's implementation on the endpoint, by its getter
 * (property "extensionList": getExtensionList()), and compared by its serialized form. Each
 * version a collector hands out names the values it reported then; waitForUpdatesEx reports what
 * differs from the version given ("" or null: from nothing). A session collector (one made by
 * createPropertyCollector) is gone once the session that made it has ended.
 */
public class PropertyCollectorImpl {
   private static final long POLL_MILLIS = 100;
   private final Endpoint endpoint;
   private final ManagedObjectReference ref;
   /** The session that made this collector, or null for the one the content names. */
   private final UserSession owner;
   private final Map<ManagedObjectReference, Filter> filters = new LinkedHashMap<>();
   /** The values reported at each version: by filter, by object (null: missing), by property. */
   private final Map<String, Map<ManagedObjectReference, Map<ManagedObjectReference, Map<String, byte[]>>>> versions =
         new HashMap<>();
   private long lastVersion;
   private boolean destroyed;

   public PropertyCollectorImpl(Endpoint endpoint, ManagedObjectReference ref, UserSession owner) {
      this.endpoint = endpoint;
      this.ref = ref;
      this.owner = owner;
   }

   public ManagedObjectReference createPropertyCollector() {
      ManagedObjectReference created = new ManagedObjectReference("PropertyCollector", "session[" + UUID.randomUUID() + "]");
      endpoint.register(created.getType(), created.getValue(),
            new PropertyCollectorImpl(endpoint, created, Endpoint.caller().getSession()));
      return created;
   }

   /**
    * The partialUpdates argument is ignored in this stub, and of each ObjectSpec only obj is read,
    * so its selectSet and skip have no effect, unlike the vSphere PropertyCollector, which follows
    * the selection specs to further objects.
    */
   public synchronized ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates) {
      live();
      if (spec == null || spec.getObjectSet() == null) {
         throw new InvalidArgument();
      }
      for (ObjectSpec o : spec.getObjectSet()) {
         Object implementation = endpoint.lookup(o.getObj());
         for (String path : implementation == null ? List.<String>of() : paths(spec, o.getObj())) {
            getter(implementation, path);
         }
      }
      Filter filter = new Filter(spec);
      filter.ref = endpoint.register("PropertyFilter", "filter-" + UUID.randomUUID(), filter);
      filters.put(filter.ref, filter);
      return filter.ref;
   }

   public synchronized void destroy() {
      destroyed = true;
      endpoint.unregister(ref);
      filters.keySet().forEach(endpoint::unregister);
      filters.clear();
   }

   /** Null when nothing changed within maxWaitSeconds (no limit when unset). */
   public synchronized UpdateSet waitForUpdatesEx(String version, WaitOptions options) throws InterruptedException {
      live();
      Map<ManagedObjectReference, Map<ManagedObjectReference, Map<String, byte[]>>> since =
            version == null || version.isEmpty() ? Map.of() : versions.get(version);
      if (since == null) {
         throw new InvalidCollectorVersion();
      }
      // Only maxWaitSeconds of the wait options is read in this stub; maxObjectUpdates is ignored,
      // so a result is never truncated, as vSphere may do.
      Integer maxWait = options == null ? null : options.getMaxWaitSeconds();
      long deadline = maxWait == null ? Long.MAX_VALUE : System.currentTimeMillis() + 1000L * maxWait;
      while (true) {
         Map<ManagedObjectReference, Map<ManagedObjectReference, Map<String, byte[]>>> now = new HashMap<>();
         List<FilterUpdate> updates = new ArrayList<>();
         for (Filter filter : filters.values()) {
            now.put(filter.ref, filter.values());
            FilterUpdate update = filter.changes(since.getOrDefault(filter.ref, Map.of()), now.get(filter.ref));
            if (update != null) {
               updates.add(update);
            }
         }
         if (!updates.isEmpty()) {
            UpdateSet set = new UpdateSet();
            set.setVersion(String.valueOf(++lastVersion));
            set.setFilterSet(updates.toArray(new FilterUpdate[0]));
            versions.put(set.getVersion(), now);
            return set;
         }
         if (System.currentTimeMillis() >= deadline) {
            return null;
         }
         wait(POLL_MILLIS);
         live();
      }
   }

   private void live() {
      if (!destroyed && owner != null && !endpoint.isActive(owner.getKey(), owner.getUserName())) {
         destroy();
      }
      if (destroyed) {
         throw new ManagedObjectNotFound();
      }
   }

   /** The paths of the property specs for the object's type. */
   private static List<String> paths(FilterSpec spec, ManagedObjectReference obj) {
      List<String> paths = new ArrayList<>();
      for (PropertySpec p : spec.getPropSet() == null ? new PropertySpec[0] : spec.getPropSet()) {
         // PropertySpec.all is ignored in this stub, so a spec with all set and no pathSet selects
         // no properties, unlike vSphere, where all selects every property of the type.
         if (obj.getType().equals(p.getType()) && p.getPathSet() != null) {
            paths.addAll(Arrays.asList(p.getPathSet()));
         }
      }
      return paths;
   }

   private static Method getter(Object implementation, String path) {
      try {
         // Only a top-level property name maps to a getter in this stub, so a nested path such as
         // summary.name fails with InvalidProperty, unlike vSphere, which accepts nested property
         // paths.
         return implementation.getClass().getMethod("get" + Character.toUpperCase(path.charAt(0)) + path.substring(1));
      } catch (NoSuchMethodException | StringIndexOutOfBoundsException e) {
         InvalidProperty fault = new InvalidProperty();
         fault.setMessage(path);
         throw fault;
      }
   }

   public class Filter {
      private final FilterSpec spec;
      private ManagedObjectReference ref;

      Filter(FilterSpec spec) {
         this.spec = spec;
      }

      public void destroy() {
         synchronized (PropertyCollectorImpl.this) {
            filters.remove(ref);
            endpoint.unregister(ref);
         }
      }

      /** The serialized value of each property of each object; null for an object that does not exist. */
      Map<ManagedObjectReference, Map<String, byte[]>> values() {
         Map<ManagedObjectReference, Map<String, byte[]>> values = new LinkedHashMap<>();
         for (ObjectSpec o : spec.getObjectSet()) {
            Object implementation = endpoint.lookup(o.getObj());
            if (implementation == null) {
               values.put(o.getObj(), null);
               continue;
            }
            Map<String, byte[]> properties = new LinkedHashMap<>();
            for (String path : paths(spec, o.getObj())) {
               try {
                  properties.put(path, Wire.write(getter(implementation, path).invoke(implementation)));
               } catch (IOException | IllegalAccessException e) {
                  throw new IllegalStateException(e);
               } catch (InvocationTargetException e) {
                  throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
               }
            }
            values.put(o.getObj(), properties);
         }
         return values;
      }

      /** What differs between the values reported before and now, or null when nothing does. */
      FilterUpdate changes(Map<ManagedObjectReference, Map<String, byte[]>> before,
            Map<ManagedObjectReference, Map<String, byte[]>> now) {
         List<ObjectUpdate> objects = new ArrayList<>();
         List<MissingObject> missing = new ArrayList<>();
         for (Map.Entry<ManagedObjectReference, Map<String, byte[]>> o : now.entrySet()) {
            Map<String, byte[]> old = before.get(o.getKey());
            if (o.getValue() == null) {
               if (old != null || !before.containsKey(o.getKey())) {
                  MissingObject m = new MissingObject();
                  m.setObj(o.getKey());
                  m.setFault(new ManagedObjectNotFound());
                  m.getFault().setMessage(o.getKey().toString());
                  missing.add(m);
               }
               continue;
            }
            List<PropertyChange> changes = new ArrayList<>();
            for (Map.Entry<String, byte[]> p : o.getValue().entrySet()) {
               if (old == null || !Arrays.equals(old.get(p.getKey()), p.getValue())) {
                  PropertyChange change = new PropertyChange();
                  change.setName(p.getKey());
                  change.setVal(read(p.getValue()));
                  changes.add(change);
               }
            }
            if (!changes.isEmpty()) {
               // In this stub the object update's kind (enter, modify or leave) and each property
               // change's op are left unset, unlike vSphere, which fills them in.
               ObjectUpdate update = new ObjectUpdate();
               update.setObj(o.getKey());
               update.setChangeSet(changes.toArray(new PropertyChange[0]));
               objects.add(update);
            }
         }
         if (objects.isEmpty() && missing.isEmpty()) {
            return null;
         }
         FilterUpdate update = new FilterUpdate();
         update.setFilter(ref);
         update.setObjectSet(objects.toArray(new ObjectUpdate[0]));
         update.setMissingSet(missing.toArray(new MissingObject[0]));
         return update;
      }
   }

   private static Object read(byte[] value) {
      try {
         return Wire.read(new ByteArrayInputStream(value));
      } catch (IOException | ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }
}
