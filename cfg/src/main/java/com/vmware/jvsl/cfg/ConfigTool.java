/*
 * The extension configuration tool: the first argument names the command (register, unregister
 * or list), the options name the VC and the login (as VcRunnable(Map) reads them) and what the
 * command needs. It logs in, creates the stubs from the VC's content, runs the command and exits
 * with 0 or the ConfigException's code; a usage error or a failed login exits with 1.
 */
package com.vmware.jvsl.cfg;

import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ProxyService;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConfigTool {
   /**
    * Printed after the error message on every usage error, before run returns 1.
    */
   private static final String USAGE = "Usage: register|unregister|list --host <vc> --port <port>\n"
         + "   (--user <user> --pass <password> | --extkey <key> --keystore <file> --keystorepass <pass>"
         + " --keypass <pass> --keystorealias <alias> [--keystoretype <type>])\n"
         + "   register:   --file <extension.xml> [--locale <folder>] [--domain <domain>]\n"
         + "   unregister: --file <extension.xml> [--keepusedroles true]";

   public static void main(String[] args) {
      System.exit(run(args));
   }

   /**
    * Returns the exit status instead of exiting; main passes it to System.exit, while tests call
    * run directly.
    */
   public static int run(String[] args) {
      // With no arguments the command is "", which fails the check below and so ends as a usage
      // error.
      String command = args.length > 0 ? args[0] : "";
      ArgParser options;
      try {
         if (!Arrays.asList("register", "unregister", "list").contains(command)) {
            throw new IllegalArgumentException("Unknown command: " + command);
         }
         // The parser gets the arguments after the command, plus the required options: host and
         // port for list, and file as well for register and unregister.
         options = new ArgParser(Arrays.copyOfRange(args, 1, args.length),
               command.equals("list") ? new String[] { "host", "port" } : new String[] { "host", "port", "file" });
      } catch (IllegalArgumentException e) {
         System.err.println(e.getMessage());
         System.err.println(USAGE);
         return 1;
      }
      // Stays 0 unless a ConfigException sets its code; it is an array so the anonymous runnable
      // can write it.
      int[] status = { 0 };
      try {
         ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
            @Override
            public void run() {
               VcRunnable.withVc(new VcRunnable(options.getArgs()) {
                  @Override
                  protected void run() throws Exception {
                     try {
                        // The command runs inside the VC login, so the stubs it uses are made from
                        // the logged-in client.
                        createCommand(command, options, this).execute();
                     } catch (ConfigException e) {
                        System.err.println("ERROR: " + e.getMessage());
                        status[0] = e.getCode();
                     }
                  }
               });
            }
         });
      } catch (RuntimeException e) {
         // Any RuntimeException that escapes the handler and login wrappers is reported as status
         // 1.
         return 1;
      }
      return status[0];
   }

   private static Command createCommand(String command, ArgParser options, VcRunnable vc) throws Exception {
      ExtensionManager extMgr = vc.getClient().createStub(ExtensionManager.class, vc.getContent().getExtensionManager());
      if (command.equals("list")) {
         // list returns before the descriptor file is read, which is why it does not require
         // --file.
         return new ListExtensionsCommand(extMgr);
      }
      AuthorizationManager authMgr = vc.getClient().createStub(AuthorizationManager.class,
            vc.getContent().getAuthorizationManager());
      // The proxy service comes from the internal content, unlike the other two managers.
      ProxyService proxySvc = vc.getClient().createStub(ProxyService.class, vc.getInternalContent().getProxyService());
      ExtensionXmlParser.ExtensionData data = ExtensionXmlParser.parse(
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(options.getRequiredArg("file"))));
      if (command.equals("unregister")) {
         // parseBoolean maps a missing option (null) to false, and only "true", in any case, to
         // true.
         return new UnregisterExtensionCommand(data, extMgr, authMgr, proxySvc,
               Boolean.parseBoolean(options.getArg("keepusedroles")));
      }
      String localeDir = options.getArg("locale");
      // Without --locale no resources are loaded, and the command receives null.
      ResourceLoader resources = localeDir == null ? null : new ResourceLoader(localeDir, data.getKey());
      String host = vc.getLogin().getHost();
      String domain = options.getArg("domain");
      // With --domain the root folder and the domain are passed as well; the tests show group
      // permissions then being set on the root folder.
      return domain == null
            ? new RegisterExtensionCommand(extMgr, authMgr, data, resources, proxySvc, host, vc.getClient())
            : new RegisterExtensionCommand(extMgr, authMgr, data, resources, proxySvc, host, vc.getClient(),
                  vc.getContent().getRootFolder(), domain);
   }
}
