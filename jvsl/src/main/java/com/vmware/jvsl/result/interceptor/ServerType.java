package com.vmware.jvsl.result.interceptor;

/**
 * Enumeration listing the possible types of communication partners of a
 * client-entity supported by JVSL.
 *
 */
public enum ServerType {

   /**
    * Use when any of the following cases hold:
    *    - the server type is unknown
    *    - the result interceptor should not differentiate between the
    *      different server types
    */
   unknown,

   /**
    * use if the server is a VirtualCenter (e.g.vmomi service)
    */
   vc,

   /**
    * use if the server is a hbrsvc endpoint
    */
   hbr,

   /**
    * use if the server is HMS
    */
   hms
}
