/*
 * Exception that carries a message and the list of patches that already exist, which callers read
 * through the getter.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.util.List;

public class PatchExistException extends AcquisitionServerException {
    private static final long serialVersionUID = 1L;
    private final List<Patch> existingPatches;


    /**
     * A private constructor that leaves the list null and cannot be called from other classes.
     */
    private PatchExistException() {
        existingPatches = null;
    }

    public PatchExistException(String message, List<Patch> patches) {
        super(message);
        this.existingPatches = patches;
    }

    public List<Patch> getExistingPatches() {
        return existingPatches;
    }
}
