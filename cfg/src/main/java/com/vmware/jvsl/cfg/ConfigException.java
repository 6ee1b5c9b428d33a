/*
 * The failure of a command of the extension configuration tool. Its code is the tool's exit
 * status: 3 for a bad resource line, 8 for a missing locale folder or a read error, 10 for an
 * internal error.
 */
package com.vmware.jvsl.cfg;

public class ConfigException extends Exception {
   private static final long serialVersionUID = 1L;

   private final int code;

   public ConfigException(int code, String message) {
      super(message);
      this.code = code;
   }

   public ConfigException(int code, String message, Throwable cause) {
      super(message, cause);
      this.code = code;
   }

   public int getCode() {
      return code;
   }
}
