/*
 * Sends one JSON-over-HTTP remote call. Builder collects the URL, path, query parameters, tenant,
 * token, body and answer type, and build wraps them in a client. execute then opens a fresh JAX-RS
 * Client, posts the request, reads the answer through the shared ObjectMapper, and closes the
 * Client whatever the outcome. Failures are thrown as the exception class the caller names,
 * created by reflection. The type parameter changes only when a response type is set, so a call
 * that never sets one has type Void and returns null.
 */
package com.soltevo.oci.platform.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

/**
 * One remote call: a POST to serverBaseURL + path, with the params as the query string and a body
 * that is either the request object as JSON or a multipart form. A 2xx answer is read as the
 * response type; any other answer, or a failure to reach the server, is thrown.
 *
 * @param <T> the type of the answer, Void where none is read
 */
public class RmiHttpClient<T> {
	/**
	 * The header that carries the tenant id, when one is set.
	 */
	public static final String TENANT_ID_HEADER = "X-Tenant-Id";

	/**
	 * The client holds the builder itself rather than a copy, so changing the builder after build
	 * changes what later execute calls send.
	 */
	private final Builder<T> request;

	private RmiHttpClient(Builder<T> request) {
		this.request = request;
	}

	public static Builder<Void> builder() {
		return new Builder<Void>();
	}

	/**
	 * Sends the request; a failure is thrown as a RuntimeException.
	 */
	public T execute() {
		return execute(RuntimeException.class);
	}

	/**
	 * Sends the request; a failure is thrown as an exceptionClass built from the server's
	 * message, or from the cause where the server could not be reached.
	 */
	public <E extends Exception> T execute(Class<E> exceptionClass) throws E {
		// A new Client is opened for every call and closed in the finally block, so no connection
		// state is kept between calls.
		ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();
		Client client = ClientBuilder.newClient();
		try {
			Invocation.Builder invocation = client.target(URI.create(request.serverBaseURL + request.path + queryString()))
					.request(MediaType.APPLICATION_JSON_TYPE);
			if (request.jwt != null) {
				invocation.header(HttpHeaders.AUTHORIZATION, "Bearer " + request.jwt);
			}
			if (request.tenantId != null) {
				invocation.header(TENANT_ID_HEADER, request.tenantId);
			}
			Entity<?> body;
			// When both a multipart form and a request object are set, the form wins and the
			// object is not sent.
			if (request.multipartFormDataOutput != null) {
				body = Entity.entity(request.multipartFormDataOutput, MediaType.MULTIPART_FORM_DATA_TYPE);
			} else if (request.requestObject != null) {
				body = Entity.json(objectMapper.writerFor(request.requestType).writeValueAsString(request.requestObject));
			} else {
				// With neither set, an empty JSON entity is still posted.
				body = Entity.json("");
			}
			try (Response response = invocation.post(body)) {
				// The body is read before the status check so that the server's text can become
				// the exception message; it is null when the response has no entity.
				String answer = response.hasEntity() ? response.readEntity(String.class) : null;
				// Only the 2xx family counts as success: a 204 goes on to the checks below, while
				// a 404 or 500 is thrown with the server's text.
				if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
					throw newException(exceptionClass, answer, null);
				}
				// A 2xx answer with an empty body returns null even when a response type was set.
				if (request.responseType == null || answer == null || answer.isEmpty()) {
					return null;
				}
				return objectMapper.readValue(answer, request.responseType);
			}
		} catch (ProcessingException | IOException e) {
			throw newException(exceptionClass, e.getMessage(), e);
		} finally {
			client.close();
		}
	}

	/**
	 * Skips parameters whose value is null, puts '?' before the first one and '&' between the
	 * rest, and form-encodes names and values. For example, {id=7, name=null} gives "?id=7", and a
	 * space is encoded as "+". The order follows the map's iteration order.
	 */
	private String queryString() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : request.params.entrySet()) {
			if (param.getValue() != null) {
				query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
			}
		}
		return query.toString();
	}

	/**
	 * Tries a (String, Throwable) constructor first and falls back to (String), which drops the
	 * cause. If neither exists, or instantiation fails, an IllegalArgumentException is thrown
	 * instead.
	 */
	private static <E extends Exception> E newException(Class<E> exceptionClass, String message, Throwable cause) {
		try {
			try {
				return exceptionClass.getConstructor(String.class, Throwable.class).newInstance(message, cause);
			} catch (NoSuchMethodException e) {
				return exceptionClass.getConstructor(String.class).newInstance(message);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot build " + exceptionClass.getName() + " for: " + message, e);
		}
	}

	/**
	 * Collects the parts of one request. Setting a response type turns it into a builder of a
	 * client of that answer type.
	 */
	public static class Builder<T> {
		private String serverBaseURL;
		private String tenantId;
		/**
		 * An empty default path lets a request target the base URL itself.
		 */
		private String path = "";
		/**
		 * An empty default map means queryString adds nothing when no parameters are set.
		 */
		private Map<String, String> params = Collections.emptyMap();
		private Object requestObject;
		private JavaType requestType;
		private MultipartFormDataOutput multipartFormDataOutput;
		private JavaType responseType;
		private String jwt;

		private Builder() {
		}

		public Builder<T> serverBaseURL(String serverBaseURL) {
			this.serverBaseURL = serverBaseURL;
			return this;
		}

		public Builder<T> tenantId(String tenantId) {
			this.tenantId = tenantId;
			return this;
		}

		public Builder<T> path(String path) {
			this.path = path;
			return this;
		}

		public Builder<T> params(Map<String, String> params) {
			this.params = params;
			return this;
		}

		public Builder<T> requestObject(Object requestObject) {
			// Takes the type from the object's run-time class, so a null object throws
			// NullPointerException here, and a generic collection loses its element type; use the
			// two-argument form for those.
			return requestObject(requestObject, ObjectMapperAccess.getInstance().get().constructType(requestObject.getClass()));
		}

		/**
		 * The object is written as the given type, which keeps what a generic argument loses at
		 * run time.
		 */
		public Builder<T> requestObject(Object requestObject, JavaType requestType) {
			this.requestObject = requestObject;
			this.requestType = requestType;
			return this;
		}

		public Builder<T> multipartFormDataOutput(MultipartFormDataOutput multipartFormDataOutput) {
			this.multipartFormDataOutput = multipartFormDataOutput;
			return this;
		}

		/**
		 * Returns the same builder with the new answer type, keeping everything set before.
		 */
		public <R> Builder<R> responseClass(Class<R> responseClass) {
			return withResponseType(ObjectMapperAccess.getInstance().get().constructType(responseClass));
		}

		public <R> Builder<R> responseType(TypeReference<R> responseType) {
			return withResponseType(ObjectMapperAccess.getInstance().get().getTypeFactory().constructType(responseType));
		}

		public Builder<T> withUserJWT(String jwt) {
			this.jwt = jwt;
			return this;
		}

		public RmiHttpClient<T> build() {
			return new RmiHttpClient<T>(this);
		}

		/**
		 * The cast changes only the static type parameter; the object and its earlier settings
		 * stay the same.
		 */
		@SuppressWarnings("unchecked")
		private <R> Builder<R> withResponseType(JavaType responseType) {
			this.responseType = responseType;
			return (Builder<R>) this;
		}
	}
}
