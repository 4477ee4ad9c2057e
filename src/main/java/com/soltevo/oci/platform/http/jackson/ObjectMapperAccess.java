/*
 * Creates one ObjectMapper when the class loads and returns that same instance from every get
 * call. It is configured only in the field initializer, so any caller that reconfigures the
 * returned mapper changes it for every other user in the process.
 */
package com.soltevo.oci.platform.http.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the one ObjectMapper that the client and the server side share, so that what one side
 * writes the other reads back unchanged. It maps fields of any visibility and no getters or
 * setters, because the data classes carry derived getters and final fields with no setters, and
 * it skips properties it does not know.
 */
public class ObjectMapperAccess {
	private static final ObjectMapperAccess INSTANCE = new ObjectMapperAccess();

	/**
	 * Turning off every accessor except fields means the JSON mirrors the declared fields exactly,
	 * with no extra properties taken from computed getters.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.SETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private ObjectMapperAccess() {
	}

	public static ObjectMapperAccess getInstance() {
		return INSTANCE;
	}

	public ObjectMapper get() {
		return objectMapper;
	}
}
