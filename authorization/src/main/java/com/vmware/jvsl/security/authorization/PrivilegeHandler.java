package com.vmware.jvsl.security.authorization;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;

/**
 * The class is to be implemented if it is needed to handle "custom" privileges
 * when implementing CustomPrivilegeValidator.
 */
public interface PrivilegeHandler {
    /** Provides the target type for which the handler can provide privilege evaluation. */
    public Class<?> getTargetType();

    /** Returns privilege */
    public String getPrivilege();

    /** Handles a custom privilege. */
    public Authorizer.Future handle(Object target, Activation activation);
}
