package com.vmware.jvsl.sessions.net.impl.vc;

/**
 * Interface for an object that supplies {@link LoginHandler}.
 */
public interface LoginHandlerSupplier {

   /**
    * @return the login handler.
    */
   LoginHandler getLoginHandler();

}
