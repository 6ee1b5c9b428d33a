/*
 * Authorizes a method call against one privilege on the call's target managed object through the
 * injected Authorizer, then logs the outcome with request details. It builds a RequestInfo for the
 * activation and chooses the method's privilege id, or System.Read when that id is null or
 * "dynamic". It then passes the authorizer an AuthorizerFuture that forwards setAuthorized and
 * setSecurityError directly to the validator's future. Once authorize returns, the outcome is read
 * back from that same future, so the log reflects what the authorizer had set by then.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.Authorizer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This validator validates the interception of the user's method call against the privilege
 * required on the method's target Managed Object and logs the result.
 */
public class JvslActivationValidator implements ActivationValidator {
    private static final Logger log = LoggerFactory.getLogger("jvsl.security.authorization");

    /** Privilege id of methods whose privilege is determined dynamically; checked here as System.Read. */
    public static final String DYNAMIC_PRIVILEGE = "dynamic";
    public static final String SYSTEM_READ_PRIVILEGE = "System.Read";
    public static final String SYSTEM_VIEW_PRIVILEGE = "System.View";
    public static final String SYSTEM_ANONYMOUS_PRIVILEGE = "System.Anonymous";
    public static final String SYSTEM_GROUP_PRIVILEGE = "System";
    
    private final Authorizer authorizer;
    private final UserSessionLookup userSessionLookup;

    public JvslActivationValidator(Authorizer authorizer, UserSessionLookup userSessionLookup) {
        this.authorizer = authorizer;
        this.userSessionLookup = userSessionLookup;
    }
    
    public void validate(Activation activation, ActivationValidator.Future future) {
        // Always holds exactly one entry: the chosen method privilege on the activation's target.
        List<Authorizer.MoRefPrivilege> requiredPrivileges = new ArrayList<Authorizer.MoRefPrivilege>();

        ManagedMethod method = activation.getMethod();
        String methodPrivilege = method.getPrivilegeId();
        
        // Parameter names for logging //
        StringBuffer methodParams = new StringBuffer();
        VmodlField []params = method.getParameters();
        for(int i = 0; i < params.length; ++i) {
            if(i > 0){
                methodParams.append(", ");
            }
            methodParams.append(params[i].getName());
        }
        
        //
        // Extract request information to be used later.
        //
        RequestInfo requestInfo = new RequestInfo(activation, userSessionLookup);
        String requestInfoText = requestInfo.getInfo();

        log.debug(requestInfoText + " Required Privilege: " + methodPrivilege);
        
        //
        // Fall back to System.Read when the method has no fixed privilege.
        //
        if (methodPrivilege == null || DYNAMIC_PRIVILEGE.equals(methodPrivilege)) {
            methodPrivilege = SYSTEM_READ_PRIVILEGE;
        }
        
        // add the single method privilege
        requiredPrivileges.add(new Authorizer.MoRefPrivilege(activation.getTarget()._getRef(), methodPrivilege));

        // Call the authorizer //
        AuthorizerFuture authFuture = new AuthorizerFuture(future);
        // This validator never sets the future itself; the only writes come through authFuture's
        // callbacks, which the authorizer invokes.
        authorizer.authorize(
            activation,
            requiredPrivileges,
            // future passing the result of the authorization
            authFuture
        );

        // Finally evaluate result
        if (!authFuture.isAuthorized()) {
            // Read from the validator future's fault, which setSecurityError on authFuture stored
            // there.
            SecurityError securityError = authFuture.getSecurityError();
            log.warn(
                requestInfoText + " Access Denied: \""
                + method.getName()
                + "(" 
                + methodParams.toString()
                + ")\"...\n"
                + securityError,
                securityError.getFaultCause()
            );
        } else {
            log.debug(
                requestInfoText + "Access Granted: \""
                + method.getName()
                + "(" 
                + methodParams.toString()
                + ")\", Privilege: "
                + "\"" 
                + methodPrivilege
                + "\"."
            );
        }
    }

    /**
     * Has no state of its own: every method reads or writes the wrapped validator future, so the
     * authorizer's result is the validator's result.
     */
    class AuthorizerFuture implements Authorizer.Future {
        private final ActivationValidator.Future validatorFuture;

        AuthorizerFuture(ActivationValidator.Future future) {
            this.validatorFuture = future;
        }

        @Override
        public void setAuthorized() {
            validatorFuture.setValid();
        }

        @Override
        public void setSecurityError(SecurityError error) {
            validatorFuture.setFault(error);
        }

        @Override
        public boolean isAuthorized() {
            return validatorFuture.isValid();
        }

        @Override
        public SecurityError getSecurityError() {
            // Within this class the fault is set only through setSecurityError, which always
            // passes a SecurityError.
            return (SecurityError) validatorFuture.getFault();
        }

    }
}
