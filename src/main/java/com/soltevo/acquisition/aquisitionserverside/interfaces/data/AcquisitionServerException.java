/*
 * Checked exception marked as an EJB application exception, so the container hands it to the
 * caller unwrapped and rolls back the current transaction.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import javax.ejb.ApplicationException;

@ApplicationException(rollback=true)
public class AcquisitionServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public AcquisitionServerException(String message, Throwable t) {
		super(message, t);
	}

	public AcquisitionServerException(String message) {
		super(message);
	}

	public AcquisitionServerException() {
	}
}
