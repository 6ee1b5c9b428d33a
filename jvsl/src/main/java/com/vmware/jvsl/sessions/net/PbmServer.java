package com.vmware.jvsl.sessions.net;

/**
 * Represents a PBM server.
 *
 */
public interface PbmServer extends Server<PbmServerView> {
}
