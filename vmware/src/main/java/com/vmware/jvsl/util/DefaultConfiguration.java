/*
 * Holds process-wide defaults for client timeouts and TLS protocol settings in one eagerly created
 * instance, reached through getInstance. The setters overwrite the shared values without
 * synchronization. isFipsMode checks the installed security providers on each call instead of
 * storing a flag.
 */
package com.vmware.jvsl.util;

import java.security.Security;
import java.util.Arrays;

public class DefaultConfiguration {
   /**
    * Created during class initialization, so getInstance never returns null.
    */
   private  static DefaultConfiguration defaultConfiguration = new DefaultConfiguration();
   private int defaultVlsiClientTimeout = 120000; // 2 minutes (120 seconds)
   private int defaultVlsiClientSocketConnectTimeout = 15000; // 15 seconds
   private String sslEnabledProtocols[] = new String[]{"TLSv1.1", "TLSv1.2"};
   private String sslContextProtocol = "TLSv1.2";

   private DefaultConfiguration(){}

    public static DefaultConfiguration getInstance() {
        return defaultConfiguration;
    }

    public void setDefaultVlsiClientTimeout(String defaultVlsiClientTimeout) {
       // Integer.parseInt throws NumberFormatException for non-numeric text, and the old value is
       // kept.
       this.defaultVlsiClientTimeout = Integer.parseInt(defaultVlsiClientTimeout);
    }

    public int getDefaultVlsiClientTimeout() {
        return defaultVlsiClientTimeout;
    }

    public void setDefaultVlsiClientSocketConnectTimeout(String defaultVlsiClientSocketConnectTimeout) {
       this.defaultVlsiClientSocketConnectTimeout = Integer.parseInt(defaultVlsiClientSocketConnectTimeout);
    }

    public int getDefaultVlsiClientSocketConnectTimeout() {
        return defaultVlsiClientSocketConnectTimeout;
    }

    public void setSslEnabledProtocols(String[] enabledProtocols) {
       // Sorts the caller's array in place and stores that same array, so later changes the caller
       // makes show through the getter; a null array makes Arrays.sort throw NullPointerException.
       Arrays.sort(enabledProtocols);
       this.sslEnabledProtocols = enabledProtocols;
    }

    public String[] getSslEnabledProtocols() {
        // Returns the stored array itself, not a copy.
        return sslEnabledProtocols;
    }

    public void setSslContextProtocol(String protocol) {
       this.sslContextProtocol = protocol;
    }

    public String getSslContextProtocol() {
        return sslContextProtocol;
    }

    public boolean isFipsMode() {
       boolean result = false;
       // True only when a provider named BCFIPS is registered with java.security.Security at the
       // moment of the call.
       if (Security.getProvider("BCFIPS") != null) {
          result = true;
       }
       return result;
    }
}
