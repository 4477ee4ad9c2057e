/*
 * Unchecked form that needs a message and a cause; as an application exception it reaches callers
 * unwrapped and rolls back the transaction.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import javax.ejb.ApplicationException;

@ApplicationException(rollback=true)
public class AcquisitionServerRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AcquisitionServerRuntimeException(String message, Throwable t) {
		super(message, t);
	}
}
