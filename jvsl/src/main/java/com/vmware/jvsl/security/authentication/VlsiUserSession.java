/*
 * Joins UserSession with vmomi's SessionObject so one object serves both roles.
 */
package com.vmware.jvsl.security.authentication;

import com.vmware.vim.vmomi.server.session.SessionObject;

public interface VlsiUserSession extends UserSession, SessionObject {

}
