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
   void createPropertyCollector(Future<ManagedObjectReference> result);

   void destroy(Future<Void> result);

   void createFilter(FilterSpec spec, boolean partialUpdates, Future<ManagedObjectReference> result);

   void waitForUpdatesEx(String version, WaitOptions options, Future<UpdateSet> result);

   @wsdlName("PropertyFilter")
   interface Filter extends ManagedObject {
      void destroy(Future<Void> result);
   }

   class ObjectSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
   }

   class FilterSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      public Boolean reportMissingObjectsInResults;
      private ObjectSpec[] objectSet;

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

   class ObjectUpdate extends DynamicData {
      private static final long serialVersionUID = 1L;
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
