/*
 * Remote EJB contract with one purge entry point, found through the global JNDI name in JNDI_NAME.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import javax.ejb.Remote;

@Remote
public interface AuditPurgeJobRemote {
    String JNDI_NAME =  "java:global/acq_server/AuditPurgeJob!com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AuditPurgeJobRemote";

    void executeCommon();
}
