/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo;
import com.vmware.vim.binding.vmodl.DynamicData;

import java.util.Calendar;

/** A registered extension of the server: who it is, where its servers are, what it adds. */
public class Extension extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String key;
   private String company;
   private Description description;
   private String type;
   private String version;
   private Calendar lastHeartbeatTime;
   private ClientInfo[] client;
   private ServerInfo[] server;
   private EventTypeInfo[] eventList;
   private FaultTypeInfo[] faultList;
   private TaskTypeInfo[] taskList;
   private PrivilegeInfo[] privilegeList;
   private ResourceInfo[] resourceList;
   private Boolean shownInSolutionManager;
   private ManagedEntityInfo[] managedEntityInfo;
   private HealthInfo healthInfo;
   private SolutionManagerInfo solutionManagerInfo;

   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public void setCompany(String company) { this.company = company; }
   public Description getDescription() { return description; }
   public void setDescription(Description description) { this.description = description; }
   public void setType(String type) { this.type = type; }
   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
   public void setLastHeartbeatTime(Calendar lastHeartbeatTime) { this.lastHeartbeatTime = lastHeartbeatTime; }
   public ClientInfo[] getClient() { return client; }
   public void setClient(ClientInfo[] client) { this.client = client; }
   public ServerInfo[] getServer() { return server; }
   public void setServer(ServerInfo[] server) { this.server = server; }
   public EventTypeInfo[] getEventList() { return eventList; }
   public void setEventList(EventTypeInfo[] eventList) { this.eventList = eventList; }
   public void setFaultList(FaultTypeInfo[] faultList) { this.faultList = faultList; }
   public TaskTypeInfo[] getTaskList() { return taskList; }
   public void setTaskList(TaskTypeInfo[] taskList) { this.taskList = taskList; }
   public PrivilegeInfo[] getPrivilegeList() { return privilegeList; }
   public void setPrivilegeList(PrivilegeInfo[] privilegeList) { this.privilegeList = privilegeList; }
   public ResourceInfo[] getResourceList() { return resourceList; }
   public void setResourceList(ResourceInfo[] resourceList) { this.resourceList = resourceList; }
   public void setShownInSolutionManager(Boolean shown) { this.shownInSolutionManager = shown; }
   public void setManagedEntityInfo(ManagedEntityInfo[] managedEntityInfo) { this.managedEntityInfo = managedEntityInfo; }
   public void setHealthInfo(HealthInfo healthInfo) { this.healthInfo = healthInfo; }
   public void setSolutionManagerInfo(SolutionManagerInfo info) { this.solutionManagerInfo = info; }

   /** A server of the extension; its thumbprint is what an extension login by certificate is checked against. */
   public static class ServerInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      /** Read directly by callers, beside getUrl(). */
      public String url;
      private Description description;
      private String company;
      private String type;
      private String[] adminEmail;
      private String serverThumbprint;

      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
      public Description getDescription() { return description; }
      public void setDescription(Description description) { this.description = description; }
      public String getCompany() { return company; }
      public void setCompany(String company) { this.company = company; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public String[] getAdminEmail() { return adminEmail; }
      public void setAdminEmail(String[] adminEmail) { this.adminEmail = adminEmail; }
      public String getServerThumbprint() { return serverThumbprint; }
      public void setServerThumbprint(String serverThumbprint) { this.serverThumbprint = serverThumbprint; }
   }

   public static class ClientInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String version;
      private Description description;
      private String company;
      private String type;
      private String url;

      public String getVersion() { return version; }
      public void setVersion(String version) { this.version = version; }
      public Description getDescription() { return description; }
      public void setDescription(Description description) { this.description = description; }
      public String getCompany() { return company; }
      public void setCompany(String company) { this.company = company; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
   }

   public static class TaskTypeInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String taskID;

      public String getTaskID() { return taskID; }
      public void setTaskID(String taskID) { this.taskID = taskID; }
   }

   public static class EventTypeInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String eventID;

      public String getEventID() { return eventID; }
      public void setEventID(String eventID) { this.eventID = eventID; }
   }

   public static class FaultTypeInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String faultID;

      public void setFaultID(String faultID) { this.faultID = faultID; }
   }

   public static class PrivilegeInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String privID;
      private String privGroupName;

      public String getPrivID() { return privID; }
      public void setPrivID(String privID) { this.privID = privID; }
      public void setPrivGroupName(String privGroupName) { this.privGroupName = privGroupName; }
   }

   public static class HealthInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private final String url;

      public HealthInfo(String url) {
         this.url = url;
      }
   }

   public static class ResourceInfo extends DynamicData {
      private static final long serialVersionUID = 1L;
      private String locale;
      private String module;
      private KeyValue[] data;

      public String getLocale() { return locale; }
      public void setLocale(String locale) { this.locale = locale; }
      public String getModule() { return module; }
      public void setModule(String module) { this.module = module; }
      public KeyValue[] getData() { return data; }
      public void setData(KeyValue[] data) { this.data = data; }
   }
}
