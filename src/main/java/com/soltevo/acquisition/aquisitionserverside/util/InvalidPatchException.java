/*
 * Extends IOException, so the patch checks can report a bad file through the same throws clause as
 * a read failure; the two-argument constructor keeps the underlying cause.
 */
package com.soltevo.acquisition.aquisitionserverside.util;

import java.io.IOException;

/**
 * Thrown when a patch file fails one of AcquisitionPatch's checks.
 */
public class InvalidPatchException extends IOException {
	private static final long serialVersionUID = 1L;

	public InvalidPatchException(String message) {
		super(message);
	}

	public InvalidPatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
