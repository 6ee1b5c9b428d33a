/*
 * Finds an inventory entity's nearest ancestor of a given VMODL type by walking parent references
 * through stubs created on the client. Every step makes a remote parent lookup. Virtual machines
 * and vApps that have no parent fall back to their parent vApp. The datacenter and folder lookups
 * are wrappers that pass a fixed type name to this walk.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;

/**
 * Utility helper methods to operate on inventory children classes of ManagedEntity.
 */
public class ManagedEntityHelper {

   /**
     * Returns the MoRef of the nearest parent entity of the required type for the given MoRef.
     * Virtual machines and vApps without a parent are followed through their parent vApp.
     * If it cannot find a parent of the required type, the method returns null.
     */
    public static ManagedObjectReference getParentOfType(Client client, ManagedObjectReference entityRef, String parentType) {
        ManagedObjectReference moRef = entityRef;
        // The do-while moves to the parent before testing the type, so the starting entity is
        // never returned, even when it already has the wanted type.
        do {
            ManagedEntity me = client.createStub(ManagedEntity.class, moRef);
            ManagedObjectReference parentRef = me.getParent();
            if (parentRef == null) {
                // The type is matched by comparing the reference's type string with the VMODL name
                // from MoRef.getVmodlTypeName.
                if (MoRef.getVmodlTypeName(VirtualMachine.class).equals(moRef.getType())) {
                    VirtualMachine vm = client.createStub(VirtualMachine.class, moRef);
                    parentRef = vm.getParentVApp();
                } else if (MoRef.getVmodlTypeName(VirtualApp.class).equals(moRef.getType())) {
                    VirtualApp vApp = client.createStub(VirtualApp.class, moRef);
                    parentRef = vApp.getParentVApp();
                }
            }
            // A null parent here ends the loop, and the method then returns null.
            moRef = parentRef;
        } while (moRef != null && !moRef.getType().equals(parentType));
        return moRef;
    }

    /**
     * Returns the MoRef of the nearest parent datacenter for the given MoRef.
     */
    public static ManagedObjectReference getDatacenter(Client client, ManagedObjectReference entityRef) throws ManagedObjectNotFound {
        // Stops at the first Datacenter ancestor. Returns null when the chain reaches its top
        // without finding one.
        return getParentOfType(client, entityRef, MoRef.getVmodlTypeName(Datacenter.class));
    }

    /**
     * Returns the MoRef of the nearest parent folder for the given MoRef.
     */
    public static ManagedObjectReference getFolder(Client client, ManagedObjectReference entityRef) throws ManagedObjectNotFound {
        // Returns the closest enclosing folder, which may be a nested folder and not the root
        // folder.
        return getParentOfType(client, entityRef, MoRef.getVmodlTypeName(Folder.class));
    }
}
