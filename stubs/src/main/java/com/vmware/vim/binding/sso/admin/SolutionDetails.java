/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DynamicData;

/** A solution user's description and its certificate, base64 DER. */
public class SolutionDetails extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String description;
   private String certificate;

   public SolutionDetails() {
   }

   public SolutionDetails(String description, String certificate) {
      this.description = description;
      this.certificate = certificate;
   }

   public String getDescription() { return description; }
   public void setDescription(String description) { this.description = description; }
   public String getCertificate() { return certificate; }
   public void setCertificate(String certificate) { this.certificate = certificate; }
}
