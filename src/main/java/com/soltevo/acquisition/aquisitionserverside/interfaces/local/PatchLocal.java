/*
 * Local EJB view of the patch service that adds a lookup by file name, returning a String or
 * throwing AcquisitionServerException.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.local;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.PatchRemote;

import javax.ejb.Local;

@Local
public interface PatchLocal extends PatchRemote {

    String findPatchFile(String fileName) throws AcquisitionServerException;
}
