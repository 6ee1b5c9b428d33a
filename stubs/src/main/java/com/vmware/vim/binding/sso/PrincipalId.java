/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso;

import com.vmware.vim.binding.vmodl.DynamicData;

/** A user or solution user: its name within its domain. */
public class PrincipalId extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String name;
   private String domain;

   public PrincipalId() {
   }

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getDomain() { return domain; }
   public void setDomain(String domain) { this.domain = domain; }
}
