/*
 * Supplies SAML tokens for a user name and password, falling back to getDefaultTokenSpec when the
 * caller gives no TokenSpec.
 */
package com.vmware.jvsl.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

public interface StsService
{
   default SamlToken getToken( final String user, final String password )
   {
      return getToken( user, password, getDefaultTokenSpec() );
   }

   SamlToken getToken( final String user, final String password, final TokenSpec tokenSpec );

   TokenSpec getDefaultTokenSpec();
}
