/*
 * Turns command-line tokens into a map of option names to values and checks in the constructor
 * that every required option is present, failing fast with an IllegalArgumentException.
 */
package com.vmware.jvsl.util;

import java.util.HashMap;
import java.util.Map;

public class ArgParser {
   protected Map<String, String> arguments = new HashMap<String, String>();
   protected Map<String, String> requiredArguments = new HashMap<String, String>();

   public ArgParser(String[] args) {
      this(args, new String[0]);
   }

   public ArgParser(String[] args, String[] requiredArgs) {
      for (int i = 0; i < args.length; ++i) {
         final String arg = args[i];
         // A token starting with '-' takes the next token as its value, and a trailing flag with
         // no value is skipped. The name is lower-cased with every hyphen removed, so "--Max-Count
         // 5" is stored as maxcount=5, and a repeated option keeps its last value.
         if (arg.startsWith("-") && i < args.length - 1) {
            arguments.put(arg.toLowerCase().replaceAll("-", ""), args[i + 1]);
            i++;
         }
      }

      // Required names are looked up exactly as given, so they must already be in the lower-case,
      // hyphen-free form.
      for (String arg : requiredArgs) {
         if (!arguments.containsKey(arg)) {
            throw new IllegalArgumentException("Required argument is missing: --" + arg);
         }
         requiredArguments.put(arg, arguments.get(arg));
      }
   }

   public Map<String, String> getArgs() {
      return arguments;
   }

   public Map<String, String> getRequiredArgs() {
      return requiredArguments;
   }

   public String getRequiredArg(String key) {
      return requiredArguments.get(key);
   }

   public String getArg(String key) {
      return arguments.get(key);
   }

   /**
    * Returns defaultValue only when the option never appeared in the arguments.
    */
   public String getArg(String key, String defaultValue) {
      if (arguments.containsKey(key)) {
         return getArg(key);
      }
      return defaultValue;
   }
}
