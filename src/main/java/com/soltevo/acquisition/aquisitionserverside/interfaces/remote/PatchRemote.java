/*
 * Remote EJB contract for patches. It covers listing and finding active patches, reading metadata,
 * uploading, approving, rolling back and replacing patches, editing comments, linking patches to
 * data sources and their status conclusions, checking versions, and creating patches for testing.
 * Clients look the bean up by the global JNDI name in JNDI_NAME, and every method except
 * setServerVersion declares AcquisitionServerException.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.Patch;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Remote;

@Remote

public interface PatchRemote {
    /**
     * Interface fields are implicitly public static final, so this name can be read without an
     * instance to perform the lookup.
     */
    String JNDI_NAME =  "java:global/acq_server/PatchBean!com.soltevo.acquisition.aquisitionserverside.interfaces.remote.PatchRemote";



    List<Patch> getAllActivePatches() throws AcquisitionServerException;

    Patch findActivePatch(long patchId) throws AcquisitionServerException;

    Patch getPatchMetaData(String patchName) throws AcquisitionServerException;

    Patch getReplacePatchMetaData(String patchName, long replacedPatchId) throws AcquisitionServerException;

    Patch uploadPatch(String patchMetaData) throws AcquisitionServerException;

    void approvePatch(long patchId) throws AcquisitionServerException;

    void rollbackPatch(long patchId) throws AcquisitionServerException;

    void replacePatch(long replacedPatchId, String patchName) throws AcquisitionServerException;

    void updatePatchComments(long patchId, String comments) throws AcquisitionServerException;

    Patch getPatchByDataSource(long dataSourceId) throws AcquisitionServerException;

    /**
     * The result maps each Long key to its DataSourceStatusConclusion for the given patch id.
     */
    Map<Long, DataSourceStatusConclusion> getDataSourceStatusConclusion(long patchId) throws AcquisitionServerException;

    void checkPatchVersion(String serverVersion, String patchVersion) throws AcquisitionServerException;

    /**
     * Takes a set, so duplicate data source ids collapse into one entry before the call.
     */
    Patch createPatchForTest(Set<Long> dataSourcesToTest) throws AcquisitionServerException;

    Patch replacePatchForTest(long patchId) throws AcquisitionServerException;

    void setServerVersion(String version);
}
