/*
 * Authorizes a method call by checking each declared parameter whose privilege id starts with
 * "Custom." through the PrivilegeHandler registered for that privilege. Handlers are indexed once,
 * in the constructor, by the privilege each one reports. validate walks the custom parameters in
 * declaration order and stops at the first denial. A handler exception or a privilege with no
 * registered handler also counts as a denial, carrying a SecurityError. The result goes to the
 * ActivationValidator.Future: setValid when every check passes, including when there is nothing to
 * check, otherwise setFault with the failing check's error.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.Authorizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class CustomPrivilegeValidator validates the interception of the user's method call against the custom 
 * privileges. The class also implements the interface ActivationValidator.
 *  
 * Since the parameters might have different privileges it is needed to evaluate all parameters objects privileges. 
 */
public class CustomPrivilegeValidator implements ActivationValidator {
    private static final Logger log = LoggerFactory.getLogger("jvsl.security.authorization");
    private static final Logger logMethodCall = LoggerFactory.getLogger(
        "jvsl.security.authorization.methodcall"
    );
    
    /**
     * Keyed by each handler's getPrivilege() value. If two handlers report the same privilege, the
     * later one in the collection replaces the earlier one.
     */
    private Map<String, PrivilegeHandler> privilegeHandlersMap 
        = Collections.synchronizedMap(new HashMap<String, PrivilegeHandler>());

    /**
     * getPrivilege() is called once per handler here, so a handler's key is fixed at construction.
     */
    public CustomPrivilegeValidator(Collection<PrivilegeHandler> privilegeHandlers) {
        for(PrivilegeHandler prHandler : privilegeHandlers) {
            privilegeHandlersMap.put(prHandler.getPrivilege(), prHandler);
        }   
    }

    /** Checks the call's "Custom." parameter privileges with the registered handlers. */
    public void validate(final Activation activation, final ActivationValidator.Future future) {
        log.debug("Custom privilege validator: " + getClass().getName());
        // Holds the result of the latest handler call. It stays null when no parameter carries a
        // custom privilege, and the denied branch that reads it is then never reached because
        // isAuthorized stays true.
        Authorizer.Future authData = null;
        ManagedMethod method = activation.getMethod();

        // Parameter names for logging //
        StringBuffer methodParams = new StringBuffer();
        // Builds a comma-joined list of parameter names used only in log messages, e.g. parameters
        // a and b give "a, b".
        VmodlField []params = method.getParameters();
        for(int i = 0; i < params.length; ++i) {
            if(i > 0){
                methodParams.append(", ");
            }
            methodParams.append(params[i].getName());
        }
        
        // Collect parameters carrying a custom privilege //
        List<ParameterData> customPrivileges = new ArrayList<ParameterData>(params.length);
        for(int i = 0; i < params.length; ++i) {
            VmodlField parameter = params[i];
            // Index i ties the parameter metadata to activation.getArgs(), so the value captured
            // is the argument passed for that parameter. For example, "Custom.Foo" is kept, while
            // "System.Read" or a null id is skipped.
            String paramPrivilege = parameter.GetPrivilegeId();
            if (paramPrivilege != null && paramPrivilege.startsWith("Custom.")) {
                customPrivileges.add(
                    new ParameterData(i, paramPrivilege, activation.getArgs()[i])
                );
            }
        }

        // Starts true, so a call with no custom-privilege parameters is granted.
        boolean isAuthorized = true;
        for(final ParameterData parameterData : customPrivileges) {
            String privilege = parameterData.getPrivilege();
            Object target = parameterData.getValue();

            // Handle privilege //
            try {
                // The handler's own Future decides this parameter; it replaces the previous
                // parameter's result in both authData and isAuthorized.
                authData = handlePrivilege(privilege, target, activation);
                isAuthorized = authData.isAuthorized();
            } catch (Exception ex) {
                SecurityError securityError = new SecurityError();
                securityError.setStackTrace(ex.getStackTrace());
                String message 
                    = "Authorization for method \""
                        + method.getName()
                        + "\" and privilege \""
                        + privilege
                        + "\" failed.\n   "
                        + "- Unexpected exception: " 
                        + ex
                ;
                securityError.setMessage(message);
                // Wrapping the error in a HandlerFeedback lets the denial branch read the error
                // from authData the same way whether the handler denied or threw.
                authData = new HandlerFeedback();
                authData.setSecurityError(securityError);
                isAuthorized = false;
            }

            // Handler denied access? //
            if (!isAuthorized) {
                // The first denial wins: later parameters are not checked, and authData keeps the
                // denying result.
                break;
            }
        }
        
        //
        // Access granted?
        //
        if (isAuthorized) {
            logMethodCall.trace(
                "Access Granted: \""
                + method.getName()
                + "(" 
                + methodParams.toString()
                + ")\"."
           );
            future.setValid();
        } else {
            // Taken from whichever check denied: the handler's own Future, the no-handler
            // feedback, or the exception feedback.
            SecurityError securityError = authData.getSecurityError();
            log.warn(
                "Access Denied: \""
                + method.getName()
                + "(" 
                + methodParams.toString()
                + ")\"...\n"
                + securityError,
                securityError.getFaultCause()
            );
            future.setFault(securityError);
        }
    }

    /**
     * Gets a handler for the privilege and calls it.
     *  
     * @param privilege
     * @param target An object to perform the privilege check on.
     * @param activation
     * 
     * @return The Future object featuring the result of the privilege check.
     * @see com.vmware.vim.vmomi.server.Authorizer.Future
     */
    private Authorizer.Future handlePrivilege(String privilege, Object target, Activation activation) {
        // Matched on the full privilege id, including the "Custom." prefix.
        PrivilegeHandler prHandler = privilegeHandlersMap.get(privilege);
        if (prHandler != null) {
            return prHandler.handle(target, activation);
        }
		// Return a handler to deny access since there is not handler for the privilege.
		Authorizer.Future authFeedback = new HandlerFeedback();
		SecurityError securityError = new SecurityError();
		securityError.setMessage("There is not handler for privilege \"" + privilege + "\".");
		authFeedback.setSecurityError(securityError);
		return authFeedback;
    }

    /**
     * Implements the Authorizer.Future interface.
     * By default the user's request will not be authorized.
     */
    public static class HandlerFeedback implements Authorizer.Future {
        /**
         * Starts false; only setAuthorized changes it, and nothing sets it back to false.
         */
        boolean isAuthorized;
        private SecurityError securityError;

        public void setAuthorized() {
            isAuthorized = true;
        }

        public void setSecurityError(SecurityError error) {
            securityError = error;
        }

        public boolean isAuthorized() {
            return isAuthorized;
        }

        public SecurityError getSecurityError() {
            return securityError;
        }
    }

    /** Holds the method's parameter's data. */
    private class ParameterData {
        /**
         * The parameter's position, both in the method's declared parameters and in the
         * activation's argument array.
         */
        private int parameterNumber;
        private String privilege;
        private Object value;

        public ParameterData(int parameterNumber, String privilege, Object parameterValue) {
            this.parameterNumber = parameterNumber;
            this.privilege = privilege;
            this.value = parameterValue;
        }

        public int getParameterNumber() {
            return parameterNumber;
        }

        public String getPrivilege() {
            return privilege;
        }

        public Object getValue() {
            return value;
        }
    }
}
