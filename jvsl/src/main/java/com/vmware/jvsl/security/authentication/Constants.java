package com.vmware.jvsl.security.authentication;

/**
 *
 * This class should be used to contain constants shared by various jvsl classes
 *
 */
public class Constants {

   /**
    * The key to the vmomi user session object (com.vmware.vim.vmomi.server.session.SessionObject).
    */
   public final static String JVSL_USER_SESSION_OBJECT_NAME = "jvsl-user-session";

}
