/*
 * Collects per-call details for log lines: target object id, type-qualified method name, client
 * address and port, operation id, a session id hash, the session, and the user found through a
 * UserSessionLookup. Each value is read in its own try block that swallows any Throwable and falls
 * back to "N/A", or null for session values, so a missing piece never makes construction fail. The
 * constructor logs the summary and stores itself on the activation under the class's canonical
 * name. get() returns that stored object or builds a new one without a lookup, and getInfo()
 * formats the fields into one bracketed line.
 */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.vim.vmomi.core.util.HashGenerator;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.BindingInfo;
import com.vmware.vim.vmomi.server.common.TcpBindingInfo;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.util.DiagnosticContextUtils;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Holds inferred information for a request's processing. Upon creation, the RequestInfo object attaches itself
 * to the Activation object. This way, they can be shared among handlers processing one and the same call.
 */
@Configurable
public class RequestInfo {
    private static final Logger log = LoggerFactory.getLogger("jvsl.security.authorization");
    
    public final String targetMoId;
    public final String methodName;
    public final String caller;
    public final String operationId;
    public final String sessionIdHash;
    public final String userName;
    public final UserSession userSession;
    public final Session vlsiSession;
    public final String sessionId;


    /** 
     * Builds the request information which is used for logging. */
    public RequestInfo(Activation activation, UserSessionLookup userSessionLookup) {
        // The same local is reused for each field, so it is reset to its fallback before every
        // attempt.
        String value = "N/A";
        try {
            value = activation.getTarget()._getRef().getValue();
        } catch (Throwable e) {
            // swallow
        }
        this.targetMoId = value;
        
        value = "N/A";
        try {
            // Joins the managed object type's WSDL name and the method's WSDL name with a dot,
            // e.g. type "X" and method "Y" give "X.Y".
            value = activation.getMethod().getManagedObjectType().getWsdlName() 
                + "."
                + activation.getMethod().getWsdlName();
        } catch (Throwable e) {
            // swallow
        }
        this.methodName = value;
        
        // Compute IP Address
        value = "N/A";
        // Only TCP bindings produce a caller; other binding types or a null peer address leave
        // "N/A". The port is appended only when it is positive, e.g. port 443 adds ":443".
        try {
            BindingInfo bindingInfo = activation.getRequest().getBindingInfo();
            if(bindingInfo instanceof TcpBindingInfo) {
                TcpBindingInfo bi = (TcpBindingInfo)bindingInfo;
                InetAddress clientAddress = bi.getPeerAddress();
                int clientPort = bi.getPeerPort();
                if(clientAddress != null) {
                    value = InetUtil.canonicalizeIpv6Address(clientAddress.getHostAddress());
                    if(clientPort > 0) {
                        value += ":" + clientPort;
                    }
                }
            }
        } catch (Throwable e) {
            // swallow
        }
        this.caller = value;

        value = "N/A";
        try{
            // A null operation id keeps "N/A".
            String opId = DiagnosticContextUtils.getOperationId(activation.getRequest().getRequestContext());
            if (null != opId) {
                value =  opId;
            }
        } catch(Throwable e){
            // swallow
        }
        this.operationId = value;

        // Session fields fall back to null rather than "N/A", so the hash step below can tell
        // whether an id was found.
        value = null;
        try {
            value = activation.getSession() != null
                ? activation.getSession().getId() 
                : null;
        } catch (Throwable e) {
            // swallow
        }
        this.sessionId = value;

        value = null;
        try {
            // Reads this.sessionId, so it must follow that assignment. getInfo outputs only this
            // truncated hash, never the raw id.
            value = this.sessionId != null 
                ? HashGenerator.generateTruncated(this.sessionId)
                : null;
        } catch (Throwable e) {
            // swallow
        }
        this.sessionIdHash =  value;
        
        Session vlsi = null;
        try{
            vlsi = activation.getSession();
        } catch (Throwable e) {
            // swallow
        }
        this.vlsiSession = vlsi;
        
        UserSession found = null;
        try{
            // With a null lookup, as get() passes, this call throws and the Throwable is
            // swallowed, leaving userName as "N/A".
            found = userSessionLookup.findUserSession(activation);
        } catch (Throwable e) {
            // swallow
        }
        value = "N/A";
        this.userSession = found;
        if(null != userSession){
            value = userSession.getUserName();
        }
        this.userName = value;
        log.info(getInfo());
        
        // Attaching...
        activation.putActivationObject(RequestInfo.class.getCanonicalName(), this);
    }

    
    public String getInfo(){
        return "[method: " 
            + methodName 
            + "; target: " 
            + targetMoId 
            + "; user: " 
            + userName
            + "; client: "
            + caller
            + "; operationID=" + operationId
            + "; sessionID=" + sessionIdHash
            + "]";
    }

    /** Restores the RequestInfo object from an activation object. */
    public static RequestInfo get(Activation activation) {
        // The key must match the one the constructor uses when attaching itself.
        RequestInfo ri = (RequestInfo)activation.getActivationObject(RequestInfo.class.getCanonicalName());
        if (ri == null) {
            // Nothing attached yet; create the object without a user session lookup
            ri = new RequestInfo(activation, null);
        }
        return ri;
    }
    
    /** A wrapper for getting info directly from an activation object. */
    public static String getInfo(Activation activation) {
        // get() either returns the attached object or constructs one, which also attaches it, so
        // repeated calls reuse the same instance.
        RequestInfo ri = get(activation);
        return ri != null ? ri.getInfo() : null;
    }
    
    @Override
    public String toString(){
        return getInfo();
    }
}
