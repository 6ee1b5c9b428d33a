/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** Reports the properties of managed objects, and their changes, through filters. */
@wsdlName("PropertyCollector")
public interface PropertyCollector extends ManagedObject {
   /**
    * Only four of the vSphere API's PropertyCollector methods are declared; retrievePropertiesEx,
    * checkForUpdates and cancelWaitForUpdates, among others, are absent.
    */
   void createPropertyCollector(Future<ManagedObjectReference> result);

   void destroy(Future<Void> result);

   void createFilter(FilterSpec spec, boolean partialUpdates, Future<ManagedObjectReference> result);

   void waitForUpdatesEx(String version, WaitOptions options, Future<UpdateSet> result);

   @wsdlName("PropertyFilter")
   interface Filter extends ManagedObject {
      void destroy(Future<Void> result);
   }

   /** The properties (pathSet) to report of the objects of a type. */
   class PropertySpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String type;
      private String[] pathSet;

      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public String[] getPathSet() { return pathSet; }
      public void setPathSet(String[] pathSet) { this.pathSet = pathSet; }
   }

   /**
    * There is no skip flag or selectSet here, unlike the vSphere API, so a filter cannot traverse
    * from this object to others.
    */
   class ObjectSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      private ManagedObjectReference obj;

      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
   }

   class FilterSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      public Boolean reportMissingObjectsInResults;
      private PropertySpec[] propSet;
      private ObjectSpec[] objectSet;

      public PropertySpec[] getPropSet() { return propSet; }
      public void setPropSet(PropertySpec[] propSet) { this.propSet = propSet; }
      public ObjectSpec[] getObjectSet() { return objectSet; }
      public void setObjectSet(ObjectSpec[] objectSet) { this.objectSet = objectSet; }
      public Boolean getReportMissingObjectsInResults() { return reportMissingObjectsInResults; }
      public void setReportMissingObjectsInResults(Boolean value) { this.reportMissingObjectsInResults = value; }
   }

   class WaitOptions extends DynamicData {
      private static final long serialVersionUID = 1L;
      private Integer maxWaitSeconds;

      public Integer getMaxWaitSeconds() { return maxWaitSeconds; }
      public void setMaxWaitSeconds(Integer maxWaitSeconds) { this.maxWaitSeconds = maxWaitSeconds; }
   }

   class UpdateSet extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String version;
      private FilterUpdate[] filterSet;

      public String getVersion() { return version; }
      public void setVersion(String version) { this.version = version; }
      public FilterUpdate[] getFilterSet() { return filterSet; }
      public void setFilterSet(FilterUpdate[] filterSet) { this.filterSet = filterSet; }
   }

   class FilterUpdate extends DynamicData {
      private static final long serialVersionUID = 1L;
      private ManagedObjectReference filter;
      private ObjectUpdate[] objectSet;
      private MissingObject[] missingSet;

      public ManagedObjectReference getFilter() { return filter; }
      public void setFilter(ManagedObjectReference filter) { this.filter = filter; }
      public ObjectUpdate[] getObjectSet() { return objectSet; }
      public void setObjectSet(ObjectUpdate[] objectSet) { this.objectSet = objectSet; }
      public MissingObject[] getMissingSet() { return missingSet; }
      public void setMissingSet(MissingObject[] missingSet) { this.missingSet = missingSet; }
   }

   /** The properties of an object that changed, with their new values. */
   class ObjectUpdate extends DynamicData {
      private static final long serialVersionUID = 1L;
      /**
       * The vSphere API also gives each update a kind (enter, leave or modify); this stub has
       * none.
       */
      private ManagedObjectReference obj;
      private PropertyChange[] changeSet;

      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
      public PropertyChange[] getChangeSet() { return changeSet; }
      public void setChangeSet(PropertyChange[] changeSet) { this.changeSet = changeSet; }
   }

   class PropertyChange extends DynamicData {
      private static final long serialVersionUID = 1L;
      /**
       * The vSphere API also gives each change an op, such as assign or remove; this stub has
       * none.
       */
      private String name;
      private Object val;

      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public Object getVal() { return val; }
      public void setVal(Object val) { this.val = val; }
   }

   class MissingObject extends DynamicData {
      private static final long serialVersionUID = 1L;
      private ManagedObjectReference obj;
      private MethodFault fault;

      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
      public MethodFault getFault() { return fault; }
      public void setFault(MethodFault fault) { this.fault = fault; }
   }
}
