/*
 * Prints every extension registered with the given ExtensionManager to standard output as an
 * indented text report. execute fetches the whole list through one blocking future. For each
 * extension it prints the key, version and description, then six sections. Each section goes to a
 * private static dump helper only when its array is non-null and non-empty; otherwise a "no ...
 * set" line is printed. The helpers share no state and only write to System.out. Any failure,
 * including one from the remote call, surfaces as a ConfigException with code 10.
 */
package com.vmware.jvsl.cfg;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.ExecutionException;

/**
 * Lists registered extensions.
 */
public class ListExtensionsCommand implements Command {
   /**
    * Only field of the command; execute reads it and nothing in this class changes it.
    */
   private final ExtensionManager extManager;

   public ListExtensionsCommand(ExtensionManager extManager) {
      this.extManager = extManager;
   }

   @Override
   public void execute() throws ConfigException {
      try {
         System.out.println("Extension list:");
         // The list is delivered into this future; get waits for it, and a failed server call
         // surfaces as ExecutionException, handled at the end of execute.
         Future<Extension[]> fExtList = new BlockingFuture<Extension[]>();
         extManager.getExtensionList(fExtList);
         Extension[] list = fExtList.get();
         // Extensions are numbered from 0, while servers and clients inside each are numbered from
         // 1. For example, the first extension prints as "0. Extension: <key>" and its first
         // server as "Server #1:".
         for (int i = 0; i < list.length; i++) {
            Extension ext = list[i];
            System.out.print(i);
            System.out.println(". Extension: " + ext.getKey());

            System.out.println("\tVersion: " + ext.getVersion());
            System.out.print("\tDescription: " + ext.getDescription().getLabel());
            System.out.println(", " + ext.getDescription().getSummary());

            // dump server list
            System.out.println("Servers:");
            Extension.ServerInfo[] servers = ext.getServer();
            // Null and empty arrays are treated alike, so every section prints its header and at
            // least one line.
            if (servers != null && servers.length > 0) {
               dumpServers(servers);
            } else {
               System.out.println("\tno servers set");
            }
            
            // dump client list
            System.out.println("Clients:");
            Extension.ClientInfo[] clients = ext.getClient();
            if (clients != null && clients.length > 0) {
               dumpClients(clients);
            } else {
               System.out.println("\tno clients set");
            }
            
            // dump task list
            System.out.println("Tasks:");
            Extension.TaskTypeInfo[] tasks = ext.getTaskList();
            if (tasks != null && tasks.length > 0) {
               dumpTasks(tasks);
            } else {
               System.out.println("\tno tasks set");
            }

            // dump event list
            System.out.println("Events:");
            Extension.EventTypeInfo[] events = ext.getEventList();
            if (events != null && events.length > 0) {
               dumpEvents(events);
            } else {
               System.out.println("\tno events set");
            }

            // dump privilege list
            System.out.println("Privileges:");
            Extension.PrivilegeInfo[] privileges = ext.getPrivilegeList();
            if (privileges != null && privileges.length > 0) {
               dumpPrivileges(privileges);
            } else {
               System.out.println("\tno privileges set");
            }
            
            // dump resource list
            System.out.println("Resources:");
            Extension.ResourceInfo[] resources = ext.getResourceList();
            if (resources != null && resources.length > 0) {
               dumpResources(resources);
            } else {
               System.out.println("\tno resources set");
            }
         }
      } catch (ExecutionException ex) {
         // Unwraps the future's exception so the ConfigException carries the remote fault itself
         // as its cause. All other exceptions are wrapped as they are, with the same code and
         // message.
         throw new ConfigException(10, "Internal error.", ex.getCause());
      } catch (Exception e) {
         throw new ConfigException(10, "Internal error.", e);
      }
   }

   /**
    * Each server is indented by ten spaces plus a tab, deeper than the single-tab task, event,
    * privilege and resource lines. A null admin email array prints nothing, and the thumbprint
    * line appears only when a thumbprint is set.
    */
   private static void dumpServers(Extension.ServerInfo[] servers) {
      String padding = "          ";
      for (int j = 0; j < servers.length; j++) {
         Extension.ServerInfo server = servers[j];
         System.out.println(padding + "Server #" + (j + 1) + ":");
         System.out.println(padding + "\tURL: " + server.getUrl());
         System.out.print(padding + "\tDescription: ");
         System.out.print(server.getDescription().getLabel());
         System.out.println(", " + server.getDescription().getSummary());
         System.out.println(padding + "\tCompany: " + server.getCompany());
         System.out.println(padding + "\tType: " + server.getType());
         String[] adminEmails = server.getAdminEmail();
         if (adminEmails != null) {
            for (int k = 0; k < adminEmails.length; k++) {
               System.out.println(padding + "\tAdmin email: " + adminEmails[k]);
            }
         }
         if (server.getServerThumbprint() != null) {
            System.out.println(padding + "\tServer thumbprint: "
                  + server.getServerThumbprint());
         }
      }
   }

   /**
    * Same layout as dumpServers but without admin emails or thumbprint, and the "Client #n" header
    * has no trailing colon.
    */
   private static void dumpClients(Extension.ClientInfo[] clients) {
      String padding = "          ";
      for (int j = 0; j < clients.length; j++) {
         Extension.ClientInfo client = clients[j];
         System.out.println(padding + "Client #" + (j + 1));
         System.out.println(padding + "\tVersion: " + client.getVersion());
         System.out.print(padding + "\tDescription: ");
         System.out.print(client.getDescription().getLabel());
         System.out.println(", " + client.getDescription().getSummary());
         System.out.println(padding + "\tCompany: " + client.getCompany());
         System.out.println(padding + "\tType: " + client.getType());
         System.out.println(padding + "\tURL: " + client.getUrl());
      }
   }

   /**
    * Tasks, events and privileges each print only their identifier, one per tab-indented line,
    * with no numbering.
    */
   private static void dumpTasks(Extension.TaskTypeInfo[] tasks) {
      for (int j = 0; j < tasks.length; j++) {
         System.out.println("\t" + tasks[j].getTaskID());
      }
   }

   private static void dumpEvents(Extension.EventTypeInfo[] events) {
      for (int j = 0; j < events.length; j++) {
         System.out.println("\t" + events[j].getEventID());
      }
   }

   private static void dumpPrivileges(Extension.PrivilegeInfo[] privileges) {
      for (int j = 0; j < privileges.length; j++) {
         System.out.println("\t" + privileges[j].getPrivID());
      }
   }

   /**
    * Each resource prints its locale and module, then its key/value entries indented by two tabs.
    * A null data array prints just the locale and module lines.
    */
   private static void dumpResources(Extension.ResourceInfo[] resources) {
      for (int j = 0; j < resources.length; j++) {
         Extension.ResourceInfo resource = resources[j];
         System.out.println("\tLocale: " + resource.getLocale());
         System.out.println("\tModule: " + resource.getModule());
         KeyValue[] data = resource.getData();
         if (data != null) {
            for (int k = 0; k < data.length; k++) {
               KeyValue keyValue = data[k];
               System.out.print("\t\t" + keyValue.getKey() + " = ");
               System.out.println(keyValue.getValue());
            }
         }
      }
   }
   
}
