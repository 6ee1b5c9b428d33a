/*
 * One command of the extension configuration tool: register, unregister or list.
 */
package com.vmware.jvsl.cfg;

public interface Command {
   void execute() throws ConfigException;
}
