/*
 * The library used as a caller uses it: finds the VC and the STS through the Lookup Service, gets
 * a bearer token for a user, logs in to the VC with it and prints the VC's version and the user.
 *
 * Options: --ls <Lookup Service URL> --thumbprint <its certificate's thumbprint> --user <user> --pass <password>
 */
package com.vmware.jvsl.example;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.sso.BearerStsService;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URI;

public class TokenLoginExample {
   public static void main(String[] args) {
      ArgParser options = new ArgParser(args, new String[] { "ls", "thumbprint", "user", "pass" });
      JvslLookupService ls = JvslLookupServiceFactory.getLookupService(options.getRequiredArg("ls"),
            options.getRequiredArg("thumbprint"));
      PlatformService sts = ls.getStsEndpoint();
      PlatformService vc = ls.findAllVcs().get(0);
      SamlToken token = new BearerStsService(sts, sts.getCerts())
            .getToken(options.getRequiredArg("user"), options.getRequiredArg("pass"));

      URI vcUri = vc.getUri();
      VcRunnable.withVc(new VcRunnable(VcLogin.build(vcUri.getHost(), vcUri.getPort(), token, null)) {
         @Override
         protected HttpConfiguration createHttpConfiguration() {
            HttpConfiguration config = super.createHttpConfiguration();
            config.setThumbprintVerifier(new SingleThumbprintVerifier(vcUri.getHost(), vc.getThumbprint()));
            return config;
         }

         @Override
         protected void run() {
            System.out.println("VC " + vc.getName() + " version " + getContent().getAbout().getVersion()
                  + ", logged in as " + getSession().getUserName());
         }
      });
   }
}
