/*
 * Base for the HTTP facades: it fixes the server URL and tenant at construction and exposes them
 * read-only. collectionType builds element-aware Jackson types; for example,
 * collectionType(List.class, Patch.class) makes a JSON array read back as a list of Patch rather
 * than a list of maps.
 */
package com.soltevo.oci.platform.http;

import com.fasterxml.jackson.databind.JavaType;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.util.Collection;

/**
 * Base of the HTTP client facades: holds the server's base URL and the tenant that every request
 * of the facade is sent with.
 */
public class RmiHttpFacade {
	private final String serverBaseURL;
	private final String tenantId;

	public RmiHttpFacade(String serverRemoteUrl, String tenantId) {
		this.serverBaseURL = serverRemoteUrl;
		this.tenantId = tenantId;
	}

	public String getServerBaseURL() {
		return serverBaseURL;
	}

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * The Jackson type of a collection of the given elements, which a generic argument loses at
	 * run time.
	 */
	@SuppressWarnings("rawtypes")
	protected JavaType collectionType(Class<? extends Collection> collectionClass, Class<?> elementClass) {
		return ObjectMapperAccess.getInstance().get().getTypeFactory().constructCollectionType(collectionClass, elementClass);
	}
}
