/*
 * Stand-in for the acquisition server: what its two endpoint classes share.
 */
package stub.acqserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.platform.http.RmiHttpClient;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.IOException;

/**
 * Bodies are read and written with the shared mapper; every call prints one line.
 */
abstract class StandInResource {
	protected final StandInState state;
	protected final ObjectMapper mapper = ObjectMapperAccess.getInstance().get();
	@Context
	private HttpHeaders headers;

	StandInResource(StandInState state) {
		this.state = state;
	}

	protected void say(String operation, Object effect) {
		System.out.println(operation + " [tenant " + headers.getHeaderString(RmiHttpClient.TENANT_ID_HEADER) + "] " + effect);
	}

	protected String json(Object value) throws IOException {
		return mapper.writeValueAsString(value);
	}
}
