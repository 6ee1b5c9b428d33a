/*
 * Wraps an AuthorizationManager to disable and re-enable methods on a single managed object under
 * a caller-chosen source ID, and to check or enforce two virtual-machine privileges for a session.
 * The public enable paths first query the entity's disabled methods, keep only those tagged with
 * the given source ID, and pass them to the protected enableEntityMethods overload. Every call
 * that can raise ManagedObjectNotFound routes it through throwOrIgnoreManagedObjectNotFound, which
 * swallows the fault only when the missing object is the entity itself, so operations on an
 * already deleted entity become logged no-ops.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo;
import com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource;
import com.vmware.vim.binding.vim.fault.MethodAlreadyDisabledFault;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides common functionality for manipulating VC MoRefs.
 *
 */
public class VcAuthorizationUtils {

    //-------------------------------------------------------------------------
    // Static data.

    /* Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(VcAuthorizationUtils.class);

    /** Privilege for the VM unregister task. */
    private static final String PRIVILEGE_VM_INVENTORY_UNREGISTER = "VirtualMachine.Inventory.Unregister";

    /** Privilege for the VM configure replication. */
    private static final String PRIVILEGE_VM_HBR_CONFIGURE_REPLICATION = "VirtualMachine.Hbr.ConfigureReplication";

    /**
     * Constructor needed for initialization.
     *
     * @param authorizationManager  Authorization manager to use.
     */
    public VcAuthorizationUtils(final AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    //-------------------------------------------------------------------------
    // Member variables.

    /** Authorization manager used for disable/enable operations. */
    private final AuthorizationManager authorizationManager;


    //-------------------------------------------------------------------------
    // Member functions.

    /**
     * Disables methods on particular VC entity (MO).
     *
     * @note Disabling methods for non existing MO is not treated as error. 
     *
     * @param entity    Entity MoRef to disable methods on.
     * @param methods   Methods that will be disabled.
     * @param sourceId  Specifies unique source ID.
     * @param reasonId  Specifies a permanent reason ID.
     */
    public void disableEntityMethods(final ManagedObjectReference entity, final String[] methods,
                                     final String sourceId, final String reasonId) {
        // A null methods array fails here with NullPointerException; an empty one still sends a
        // disableMethods call with an empty request array.
        final int methodsCount = methods.length;
        final ManagedObjectReference[] entityRefs = { entity };
        final AuthorizationManager.DisabledMethodRequest[] disabledMethodRequests =
                new AuthorizationManager.DisabledMethodRequest[methodsCount];

        for (int i = 0; i < disabledMethodRequests.length; i++) {
            final String methodName = methods[i];
            final AuthorizationManager.DisabledMethodRequest request =
                    new AuthorizationManager.DisabledMethodRequest();
            // Each name is resolved against the VMODL type of the entity's type name, so each
            // string must name a method declared by the entity's managed object type, and a type
            // that is not a ManagedObjectType fails at the cast.
            final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
            final VmodlType vmodlType = typeMap.getVmodlType(entity.getType());
            final ManagedObjectType moType = (ManagedObjectType)vmodlType;
            final ManagedMethod method = moType.getMethod(methodName);

            // Only the resolved method name and the reason ID are set on each request; the source
            // ID is passed once for the whole call below.
            request.method = method.getMethodName();
            request.reasonId = reasonId;

            disabledMethodRequests[i] = request;
        }

        try {
            // All requests go to the server in one call for the single entity wrapped in
            // entityRefs.
            authorizationManager.disableMethods(entityRefs, disabledMethodRequests, sourceId, false);
        } catch (final ManagedObjectNotFound monf) {
            throwOrIgnoreManagedObjectNotFound(entity, monf, "Failed to disable methods of entity " + entity);
        } catch (final MethodAlreadyDisabledFault madf) {
            // A method that is already disabled is logged as a warning rather than propagated, so
            // repeating the call with the same methods raises no error.
            LOG.warn(madf.getMessage(), madf);
        }
    }

    /**
     * Enables methods on particular VC entity (MO).
     *
     * @note Enabling methods for non existing MO is not treated as error. 
     *
     * @param   entity      Entity MoRef to enable methods on.
     * @param   sourceId    Specifies unique source ID.
     * @return List containing the names of the methods that were enabled.
     */
    public List<String> enableEntityMethods(final ManagedObjectReference entity,
                                            final String sourceId) {
        // A null result means the entity itself was not found and the fault was swallowed, so
        // nothing is enabled and an empty list is returned.
        final DisabledMethodInfo[] disabledMethods = getDisabledEntityMethods(entity);
        if (disabledMethods == null) {
            return Collections.emptyList();
        }

        final List<MethodName> methods = new ArrayList<>();
        final List<String> methodStrings = new ArrayList<>();

        /* Filter out disabled methods for other components. */
        for (final DisabledMethodInfo disabledMethod : disabledMethods) {
            final DisabledMethodSource[] sources = disabledMethod.getSources();
            // A method is kept only when one of its sources carries this source ID, which leaves
            // methods disabled only by other sources untouched; a method listing the same source
            // ID twice is added twice.
            for (final DisabledMethodSource source : sources) {
                if (sourceId.equals(source.getSourceId())) {
                    final MethodName methodName = disabledMethod.getMethod();
                    methods.add(disabledMethod.getMethod());
                    methodStrings.add(methodName.getName());

                }
            }
        }

        // The names are collected before enabling; if the enable call finds the entity gone and
        // ignores that, the names are still returned, while any other fault propagates and nothing
        // is returned.
        enableEntityMethods(entity, methods, sourceId);

        return methodStrings;
    }

    /**
     * Enables single method on particular VC entity (MO).
     *
     * @note Enabling method on non existing MO is not treated as error. 
     *
     * @param   entity      Entity MoRef to enable method on.
     * @param   method      Name of the method to be enabled.
     * @param   sourceId    Specifies unique source ID.
     */
    public void enableMethod(final ManagedObjectReference entity,
                             final String method,
                             final String sourceId) {
        final DisabledMethodInfo[] disabledMethods = getDisabledEntityMethods(entity);
        if (disabledMethods == null) {
            return;
        }

        final List<MethodName> methods = new ArrayList<>();

        /* Filter out disabled methods for other components. */
        for (final DisabledMethodInfo disabledMethod : disabledMethods) {
            // A match requires both an exact, case-sensitive method name and the source ID.
            if (disabledMethod.getMethod().getName().equals(method)) {
                final DisabledMethodSource[] sources = disabledMethod.getSources();
                for (final DisabledMethodSource source : sources) {
                    if (sourceId.equals(source.getSourceId())) {
                        methods.add(disabledMethod.getMethod());
                    }
                }
            }
        }

        // Several matches are only logged; all of them are still sent to enableEntityMethods.
        if (methods.size() > 1) {
            LOG.warn("More than one method with name " + method + " and source ID " + sourceId
                    + " found for entity " + entity.getValue());
        }

        // When no entry matches, no enable call is made at all.
        if (!methods.isEmpty()) {
            enableEntityMethods(entity, methods, sourceId);
        }
    }

    /**
     * Checks if the session has the privilege to unregister the virtual machine.
     *
     * @param   vmMor       Virtual Machine ManagedObjectReference.
     * @param   sessionId   Session ID whose privileges are checked.
     * @return  true        The session has privilege to unregister the VM.
     *          false       The session does not have privilege to unregister the VM.
     */
    public boolean hasVmUnregisterPrivilege(final ManagedObjectReference vmMor,
                                            final String sessionId) {
        // Exactly one privilege is asked for, so the single answer for it is read from index 0.
        final boolean[] result = authorizationManager.hasPrivilegeOnEntity(vmMor, sessionId,
                new String[] { PRIVILEGE_VM_INVENTORY_UNREGISTER});
        return result[0];
    }

    /**
     * Verifies that the session has the privilege to unregister the virtual machine.
     *
     * @param   vmMor       Virtual Machine ManagedObjectReference.
     * @param   sessionId   Session ID whose privileges are checked.
     */
    public void verifyVmUnregisterPrivilege(final ManagedObjectReference vmMor,
                                            final String sessionId) {
        // Failure is reported as a NoPermission fault naming the VM and the missing unregister
        // privilege; success returns silently.
        if (!hasVmUnregisterPrivilege(vmMor, sessionId)) {
            /* Create NoPermission fault. */
            throw new NoPermission(vmMor, PRIVILEGE_VM_INVENTORY_UNREGISTER,
            new NoPermission.EntityPrivileges[] {
                        new NoPermission.EntityPrivileges(vmMor, new String[] {PRIVILEGE_VM_INVENTORY_UNREGISTER})
            });
        }
    }

    /**
     * Checks if the session has the privilege to configure replication of the virtual machine.
     *
     * @param   vmMor       Virtual Machine ManagedObjectReference.
     * @param   sessionId   Session ID whose privileges are checked.
     * @return  true        The session has privilege to configure replication of the VM.
     *          false       The session does not have privilege to configure replication of the VM.
     */
    public boolean hasVmConfigureReplicationPrivilege(final ManagedObjectReference vmMor,
                                            final String sessionId) {
        final boolean[] result = authorizationManager.hasPrivilegeOnEntity(vmMor, sessionId,
                new String[] { PRIVILEGE_VM_HBR_CONFIGURE_REPLICATION});
        return result[0];
    }

    /**
     * Verifies that the session has the privilege to configure replication of the virtual machine.
     *
     * @param   vmMor       Virtual Machine ManagedObjectReference.
     * @param   sessionId   Session ID whose privileges are checked.
     */
    public void verifyVmConfigureReplicationPrivilege(final ManagedObjectReference vmMor,
                                            final String sessionId) {
        // Same pattern as the unregister check, with the replication privilege named in the fault.
        if (!hasVmConfigureReplicationPrivilege(vmMor, sessionId)) {
            /* Create NoPermission fault. */
            throw new NoPermission(vmMor, PRIVILEGE_VM_HBR_CONFIGURE_REPLICATION,
            new NoPermission.EntityPrivileges[] {
                        new NoPermission.EntityPrivileges(vmMor, new String[] {PRIVILEGE_VM_HBR_CONFIGURE_REPLICATION})
            });
        }
    }

    /**
     * Enables methods on particular VC entity (MO).
     * @param entity    Entity MoRef to enable methods on.
     * @param methods   Methods that will be enabled.
     * @param sourceId  Specifies unique source ID.
     */
    protected void enableEntityMethods(final ManagedObjectReference entity,
                                       final List<MethodName> methods, final String sourceId) {
        // An empty list returns early so the server is never asked to enable zero methods;
        // enableEntityMethods(entity, sourceId) passes an empty list when nothing matched.
        if (methods.isEmpty()) {
            return;
        }

        final ManagedObjectReference[] entityRefs = { entity };
        try {
            // The list is converted to a MethodName array of the same size and enabled for the
            // single entity under sourceId.
            authorizationManager.enableMethods(entityRefs, methods.toArray(new MethodName[methods.size()]), sourceId);
        } catch (final ManagedObjectNotFound monf) {
            throwOrIgnoreManagedObjectNotFound(entity, monf, "Failed to enable methods of entity " + entity);
        }
    }

    /**
     * Queries the disabled methods on particular VC entity (MO).
     *
     * @param entity    Entity MoRef query disabled methods for.
     * @return  List of disabled methods or null if the entity is not found.
     */
    protected DisabledMethodInfo[] getDisabledEntityMethods(final ManagedObjectReference entity) {
        DisabledMethodInfo[] disabledMethods = null;
        try {
            // null is returned when the not-found fault is swallowed, and the public enable
            // methods treat that as nothing to enable.
            disabledMethods = authorizationManager.queryDisabledMethods(entity);
        } catch (final ManagedObjectNotFound monf) {
            throwOrIgnoreManagedObjectNotFound(entity, monf, "Failed to query disabled methods of entity " + entity);
        }

        return disabledMethods;
    }

    /**
     * Throws or ignores ManagedObjectNotFound exception.
     *
     * @param   entity      Managed Object Reference that can't be found.
     * @param   exception   ManagedObjectNotFound exception provided by VC.
     * @param   message     Message to display in case of exception rethrow.
     */
    protected void throwOrIgnoreManagedObjectNotFound(ManagedObjectReference entity,
                                                      ManagedObjectNotFound exception,
                                                      String message) {
        // The fault is ignored only when its object value equals the entity's value: for entity
        // vm-42, a fault about vm-42 is logged and dropped, while a fault about host-7 gets the
        // message prefixed as "message: original" and is rethrown.
        final String ignoreMoId = entity.getValue();
        if (!ignoreMoId.equals(exception.getObj().getValue())) {
            // The caught fault's message is changed in place before the same object is rethrown,
            // so its original stack trace is kept.
            exception.setMessage(message + ": " + exception.getMessage());
            throw exception;
        } else {
            LOG.warn("Entity " + entity + " was not found", exception);
        }
    }
}
