/*
 * Stand-in for the acquisition server, which this project talks to and cannot have: RESTEasy on
 * Undertow, bound to 127.0.0.1, serving only the endpoints that the two client facades call, with
 * its state in memory and loaded from a seed file. Test code, not part of the library.
 */
package stub.acqserver;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTestResult;
import com.soltevo.oci.platform.http.RmiHttpClient;

import io.undertow.Undertow;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.jboss.resteasy.core.ResteasyDeploymentImpl;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * Starts the stand-in: {@code AcquisitionServerStandIn port [seed]}, port 0 for any free one, the
 * seed stubs/seed.json by default.
 */
public class AcquisitionServerStandIn extends UndertowJaxrsServer {
	private final StandInState state;

	private AcquisitionServerStandIn(StandInState state) {
		this.state = state;
	}

	public static void main(String[] args) throws IOException {
		AcquisitionServerStandIn server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/seed.json"));
		System.out.println("Acquisition server stand-in listening on http://127.0.0.1:" + server.getPort());
	}

	public static AcquisitionServerStandIn start(int port, Path seed) throws IOException {
		StandInState state = StandInState.load(seed);
		ResteasyDeployment deployment = new ResteasyDeploymentImpl();
		deployment.getResources().add(new SessionResource(state));
		deployment.getResources().add(new PatchResource(state));
		deployment.getProviders().add(new ErrorAnswer());
		AcquisitionServerStandIn server = new AcquisitionServerStandIn(state);
		server.setRootResourcePath("/acq_server/rest/ejb");
		server.deploy(deployment);
		server.start(Undertow.builder().addHttpListener(port, "127.0.0.1"));
		return server;
	}

	public int getPort() {
		return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
	}

	/**
	 * A data source's audits, open ones included, as the server holds them.
	 */
	public List<DataSourceAudit> getAudits(long dataSourceId) {
		return state.audits.values().stream().filter(audit -> audit.getDsId() == dataSourceId).collect(Collectors.toList());
	}

	/**
	 * The results that addDataSourceTestResults kept under that id.
	 */
	public List<DataSourceTestResult> getTestResults(long testSequenceId) {
		return state.testResults.get(testSequenceId);
	}

	/**
	 * Answers a failed call with status 500 and the exception's message as the body, which the
	 * client rethrows.
	 */
	public static class ErrorAnswer implements ExceptionMapper<Exception> {
		@Context
		private UriInfo uriInfo;
		@Context
		private HttpHeaders headers;

		@Override
		public Response toResponse(Exception e) {
			System.out.println(uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1) + " [tenant "
					+ headers.getHeaderString(RmiHttpClient.TENANT_ID_HEADER) + "] failed: " + e.getMessage());
			return Response.serverError().entity(String.valueOf(e.getMessage())).type(MediaType.TEXT_PLAIN_TYPE).build();
		}
	}
}
