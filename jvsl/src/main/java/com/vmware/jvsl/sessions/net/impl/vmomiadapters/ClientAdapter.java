/*
 * Exposes a VmomiConnection through the vmomi Client interface, so code that expects a Client can
 * create managed-object stubs and read the server URI and HTTP session. Stub creation is passed
 * straight to the connection. The inner binding reads the connection's context on every call, so
 * it reflects the current context rather than one captured at construction. The binding only
 * supports these reads: sending requests or changing the session throws
 * UnsupportedOperationException.
 */
package com.vmware.jvsl.sessions.net.impl.vmomiadapters;

import com.vmware.jvsl.sessions.net.VmomiConnectionContext;
import com.vmware.jvsl.sessions.net.impl.VmomiConnection;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Request;
import com.vmware.vim.vmomi.client.common.Response;
import com.vmware.vim.vmomi.client.common.Session;

import java.net.URI;

/**
 * Client adapter to create stubs for a managed object (MO) and get the HTTP
 * session of the underlying connection.
 */
public final class ClientAdapter implements Client {
    private final VmomiConnection<?> connection;

    /**
     * Creates the adapter for a connection.
     *
     * @param connection
     *            connection that creates the stubs and provides the session
     */
    public ClientAdapter(VmomiConnection<?> connection) {
        this.connection = connection;
    }

    /**
     * The binding holds no state of its own and goes through the enclosing adapter's connection
     * each time.
     */
    private class BindingImpl implements ProtocolBinding {
        @Override
        public void send(Request request, Response response, boolean sync) {
            throw new UnsupportedOperationException("send");
        }

        @Override
        public URI getEndpointUri() {
            VmomiConnectionContext context = connection.getContext();
            return context.getServerUri();
        }

        @Override
        public Session getSession() {
            VmomiConnectionContext context = connection.getContext();
            return context.getHttpSession();
        }

        @Override
        public void setSession(Session session) {
            // Session changes are refused, so the session is always whatever the connection
            // context holds.
            throw new UnsupportedOperationException("setSession");
        }

        @Override
        public void clearSession() {
            throw new UnsupportedOperationException("clearSession");
        }

        @Override
        public Session createSession(String sessionId) {
            throw new UnsupportedOperationException("createSession");
        }
    }

    /**
     * There is one binding per adapter, so getBinding returns the same instance on every call.
     */
    private final ProtocolBinding binding = new BindingImpl();

    @Override
    public <T extends ManagedObject> T createStub(Class<T> clazz,
            ManagedObjectReference moRef) {
        return connection.createStub(clazz, moRef);
    }

    @Override
    public <T extends ManagedObject> T createStub(Class<T> clazz, String moId) {
        return connection.createStub(clazz, moId);
    }

    @Override
    public ProtocolBinding getBinding() {
        return binding;
    }

    /**
     * Does not close or otherwise touch the wrapped connection.
     */
    @Override
    public void shutdown() {
        // no-op.
    }
}
