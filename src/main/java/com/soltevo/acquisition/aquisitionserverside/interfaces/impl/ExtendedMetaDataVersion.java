/*
 * Wraps a metadata version string in a value object that can only be built through newInstance.
 * Equality and hashing come from the text, so two versions can be compared or used as map keys; a
 * null text is allowed and equals another null-text instance.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * The version of a patch's extended metadata, as a value: two instances of the same text are
 * equal.
 */
public class ExtendedMetaDataVersion implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String version;

	private ExtendedMetaDataVersion(String version) {
		this.version = version;
	}

	public static ExtendedMetaDataVersion newInstance(String version) {
		return new ExtendedMetaDataVersion(version);
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without a separate check.
		return o instanceof ExtendedMetaDataVersion && Objects.equals(version, ((ExtendedMetaDataVersion) o).version);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(version);
	}
}
