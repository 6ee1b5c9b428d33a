/*
 * Wraps the local server entity, which is loaded once when the object is built, and answers name,
 * UUID, address, port and trust method from it. The constructor stores both repositories and then
 * runs init, so the repositories must already be usable at that point. Every getter reads the same
 * stored entity and never goes back to a repository.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;

import java.util.UUID;

/**
 * Client local site, backed by the local server entity.
 */
public class LocalSite {

    private LocalServerEntity     entityLocalServer;
    private LocalServerRepository localServerRepository;
    private LocalVcRepository     localVcRepository;

    public LocalSite(LocalServerRepository localServerRepo, LocalVcRepository localVcRepo)
            throws NotInitializedException {
        super();
        this.localServerRepository = localServerRepo;
        this.localVcRepository = localVcRepo;
        // init runs inside the constructor, and every getter below relies on it having set
        // entityLocalServer; if getLocalSite returns null, those getters throw
        // NullPointerException.
        init();
    }

    /**
     * Loads the local server entity and queries the local VC within a read-only transaction.
     */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    private void init() {

        entityLocalServer = localServerRepository.getLocalSite();
        localVcRepository.getLocalVc();
    }

    public String getName() {
        return entityLocalServer.getSiteName();
    }

    public UUID getSiteUuid() {
        return entityLocalServer.getUuid();
    }

    public String getAddress() {
        return entityLocalServer.getAddress();
    }

    public int getPort() {
        return entityLocalServer.getPort();
    }

    public TrustMethod getTrustMethod() {
        return entityLocalServer.getTrustMethod();
    }

    public LocalServerEntity getLocalServer() {
        return entityLocalServer;
    }
}
