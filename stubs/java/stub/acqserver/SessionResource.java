/*
 * Stand-in for the acquisition server: the AcquisitionServerSession endpoints that
 * AcquisitionServerSessionEjbHttpClient calls. Where the client and the remote interface name an
 * argument differently, the client's name is the one read here.
 */
package stub.acqserver;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnitLastReported;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAuditDetail;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession.Command;
import com.soltevo.ci.acquisitionserverside.interfaces.AcquisitionServerWrapper.AddDataSourceTestResultsRequest;
import com.soltevo.ci.acquisitionserverside.interfaces.AcquisitionServerWrapper.CloseDsAuditRequest;
import com.soltevo.ci.acquisitionserverside.interfaces.AcquisitionServerWrapper.RekeyDatasourcesRequest;
import com.soltevo.ci.acquisitionserverside.interfaces.AcquisitionServerWrapper.UpdateDsAuditRequest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

@Path("/AcquisitionServerSession")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SessionResource extends StandInResource {

	SessionResource(StandInState state) {
		super(state);
	}

	@POST
	@Path("register")
	public String register(String body) throws IOException {
		AcquisitionUnit unit = mapper.readValue(body, AcquisitionUnit.class);
		AcquisitionUnit known = unitByName(unit.getName());
		unit.setId(known != null ? known.getId() : state.nextId());
		unit.setNextLeaseRenewal(state.now() + unit.getLeasePeriod());
		state.units.put(unit.getId(), unit);
		for (DataSource dataSource : state.dataSources.values()) {
			if (unit.getName().equals(state.unitNames.get(dataSource.getId()))) {
				dataSource.setAuId(unit.getId());
			}
		}
		say("register", "unit " + unit.getName() + " has id " + unit.getId());
		return json(unit);
	}

	@POST
	@Path("getAcquisitionUnit")
	public String getAcquisitionUnit(@QueryParam("acquisitionUnitName") String name) throws IOException {
		AcquisitionUnit unit = unitByName(name);
		say("getAcquisitionUnit", name + (unit == null ? " not found" : " is id " + unit.getId()));
		return json(unit);
	}

	@POST
	@Path("getAcquisitionUnitByUuid")
	public String getAcquisitionUnitByUuid(@QueryParam("uuid") String uuid) throws IOException {
		AcquisitionUnit unit = state.units.values().stream().filter(u -> uuid.equals(u.getUuid())).findFirst().orElse(null);
		say("getAcquisitionUnitByUuid", uuid + (unit == null ? " not found" : " is id " + unit.getId()));
		return json(unit);
	}

	@POST
	@Path("renewLease")
	public void renewLease(@QueryParam("acquisitionUnitId") long id) throws AcquisitionServerException {
		AcquisitionUnit unit = state.unit(id);
		unit.setNextLeaseRenewal(state.now() + unit.getLeasePeriod());
		say("renewLease", "unit " + id + " renews at " + unit.getNextLeaseRenewal());
	}

	@POST
	@Path("reportAcquisitionUnitAudit")
	public void reportAcquisitionUnitAudit(@QueryParam("acquisitionUnitId") long id, @QueryParam("status") String status) throws AcquisitionServerException {
		state.unit(id);
		state.lastReported.put(id, new AcquisitionUnitLastReported(id, state.now()));
		say("reportAcquisitionUnitAudit", "unit " + id + ": " + status);
	}

	@POST
	@Path("unregister")
	public void unregister(@QueryParam("acquisitionUnitId") long id) throws AcquisitionServerException {
		state.unit(id);
		state.units.remove(id);
		state.pendingCommands.remove(id);
		say("unregister", "unit " + id + " removed");
	}

	@POST
	@Path("listen")
	public String listen(@QueryParam("acquisitionUnitId") long id) throws IOException {
		Properties commands = state.pendingCommands.remove(id);
		say("listen", "unit " + id + " gets " + commands);
		return json(commands == null ? new Properties() : commands);
	}

	@POST
	@Path("getDataSourcesToRun")
	public String getDataSourcesToRun(@QueryParam("acquisitionUnitId") long id) throws IOException {
		List<DataSource> toRun = state.dataSources.values().stream().filter(ds -> ds.getAuId() == id && ds.isActive() && !ds.isPostponed())
				.collect(Collectors.toList());
		say("getDataSourcesToRun", "unit " + id + " runs " + toRun.size() + " data sources");
		return json(toRun);
	}

	@POST
	@Path("updateIsActive")
	public void updateIsActive(@QueryParam("dataSourceId") long id, @QueryParam("isActive") boolean active) throws AcquisitionServerException {
		DataSource dataSource = state.dataSource(id);
		dataSource.setActive(active);
		state.queue(dataSource.getAuId(), Command.update, String.valueOf(id));
		say("updateIsActive", "data source " + id + " active " + active);
	}

	@POST
	@Path("createDsAudit")
	public String createDsAudit(@QueryParam("dataSourceId") long dataSourceId, @QueryParam("packageName") String packageName,
			@QueryParam("status") String status) throws IOException, AcquisitionServerException {
		DataSourceAudit audit = newAudit(dataSourceId, packageName, status);
		say("createDsAudit", "audit " + audit.getId() + " of data source " + dataSourceId + " " + packageName);
		return json(audit.getId());
	}

	@POST
	@Path("updateDsAudit")
	public void updateDsAudit(String body) throws IOException, AcquisitionServerException {
		UpdateDsAuditRequest request = mapper.readValue(body, UpdateDsAuditRequest.class);
		DataSourceAudit audit = state.audit(request.getAuditSessionId());
		audit.setType(DataSourceAudit.Type.valueOf(request.getType().name()));
		audit.setStatus(request.getStatus());
		say("updateDsAudit", "audit " + audit.getId() + " " + audit.getType() + " " + audit.getStatus());
	}

	@POST
	@Path("closeDsAudit")
	public void closeDsAudit(String body) throws IOException, AcquisitionServerException {
		CloseDsAuditRequest request = mapper.readValue(body, CloseDsAuditRequest.class);
		DataSourceAudit audit = state.audit(request.getAuditSessionId());
		audit.setType(DataSourceAudit.Type.valueOf(request.getType().name()));
		audit.setStatus(request.getStatus());
		audit.setErrorStatusCRC(request.getCrc());
		audit.setEndTime(state.now());
		if (request.getMessages() != null) {
			request.getMessages().forEach(audit::addAcquisitionAuditMessage);
		}
		say("closeDsAudit", "audit " + audit.getId() + " " + audit.getType() + " with messages "
				+ audit.getDetails().stream().map(DataSourceAuditDetail::getMessage).collect(Collectors.toList()));
	}

	/**
	 * The client names its argument dataSourceId; it is the audit id that createDsAudit gave.
	 */
	@POST
	@Path("cancelDsAudit")
	public void cancelDsAudit(@QueryParam("dataSourceId") long auditId) throws AcquisitionServerException {
		if (!state.audit(auditId).isOpen()) {
			throw new AcquisitionServerException("Audit " + auditId + " is closed");
		}
		state.audits.remove(auditId);
		say("cancelDsAudit", "audit " + auditId + " removed");
	}

	@POST
	@Path("getClosedAuditHistoryById")
	public String getClosedAuditHistoryById(@QueryParam("dataSourceId") long dataSourceId) throws IOException {
		List<DataSourceAudit> closed = state.audits.values().stream().filter(a -> a.getDsId() == dataSourceId && !a.isOpen())
				.sorted(Comparator.comparingLong(DataSourceAudit::getStartTime).reversed()).collect(Collectors.toList());
		say("getClosedAuditHistoryById", "data source " + dataSourceId + " has " + closed.size() + " closed audits");
		return json(closed);
	}

	@POST
	@Path("reportStandbyForPackage")
	public void reportStandbyForPackage(@QueryParam("dataSourceId") long dataSourceId, @QueryParam("packageName") String packageName)
			throws AcquisitionServerException {
		DataSourceAudit audit = openAudit(dataSourceId, packageName, "Stand-by");
		audit.setType(DataSourceAudit.Type.STANDBY);
		audit.setStatus("Stand-by");
		say("reportStandbyForPackage", "audit " + audit.getId() + " stands by");
	}

	@POST
	@Path("stopReportingAuditForPackage")
	public void stopReportingAuditForPackage(@QueryParam("dataSourceId") long dataSourceId, @QueryParam("packageName") String packageName)
			throws AcquisitionServerException {
		DataSourceAudit audit = openAudit(dataSourceId, packageName, "Stopped reporting device");
		audit.setStatus("Stopped reporting device");
		say("stopReportingAuditForPackage", "audit " + audit.getId() + " stopped reporting");
	}

	@POST
	@Path("getTestDataSource")
	public String getTestDataSource(@QueryParam("testSequenceId") long id) throws IOException, AcquisitionServerException {
		DataSource dataSource = state.dataSource(id);
		say("getTestDataSource", "data source " + id + " " + dataSource.getName());
		return json(dataSource);
	}

	@POST
	@Path("addDataSourceTestResults")
	public void addDataSourceTestResults(String body) throws IOException {
		AddDataSourceTestResultsRequest request = mapper.readValue(body, AddDataSourceTestResultsRequest.class);
		state.testResults.put(request.getTestSequenceId(), request.getTestResults());
		say("addDataSourceTestResults", request.getTestResults().size() + " results for test " + request.getTestSequenceId());
	}

	@POST
	@Path("rekeyDatasources")
	public String rekeyDatasources(String body) throws IOException, AcquisitionServerException {
		RekeyDatasourcesRequest request = mapper.readValue(body, RekeyDatasourcesRequest.class);
		state.unit(request.getAuId()).setPublicKey(Base64.getEncoder().encodeToString(request.getEncodedPublicKey()));
		Map<Long, Map<String, DataSourceAttribute>> attributes = new HashMap<>();
		for (DataSource dataSource : state.dataSources.values()) {
			if (dataSource.getAuId() == request.getAuId()) {
				attributes.put(dataSource.getId(),
						dataSource.getAttributes().stream().collect(Collectors.toMap(DataSourceAttribute::getName, attribute -> attribute)));
			}
		}
		say("rekeyDatasources", "unit " + request.getAuId() + " has a new key, " + attributes.size() + " data sources to rekey");
		return json(attributes);
	}

	@POST
	@Path("rekeyDatasourcesAction")
	public String rekeyDatasourcesAction(String body) throws IOException {
		RekeyDatasourcesRequest request = mapper.readValue(body, RekeyDatasourcesRequest.class);
		Map<Long, Map<String, DataSourceAttribute>> given = request.getDatasourceIdToAttributes();
		boolean allTheUnits = given.keySet().stream()
				.allMatch(id -> state.dataSources.containsKey(id) && state.dataSources.get(id).getAuId() == request.getAuId());
		if (allTheUnits) {
			for (Map.Entry<Long, Map<String, DataSourceAttribute>> entry : given.entrySet()) {
				DataSource dataSource = state.dataSources.get(entry.getKey());
				dataSource.getAttributes().removeIf(attribute -> entry.getValue().containsKey(attribute.getName()));
				entry.getValue().values().forEach(dataSource::addAttribute);
			}
		}
		say("rekeyDatasourcesAction", "unit " + request.getAuId() + (allTheUnits ? " rekeyed " + given.size() + " data sources" : " refused"));
		return json(allTheUnits);
	}

	@POST
	@Path("isAcquisitionDeployed")
	public String isAcquisitionDeployed() throws IOException {
		say("isAcquisitionDeployed", state.deployed);
		return json(state.deployed);
	}

	@POST
	@Path("getLoadedMetaDataVersion")
	public String getLoadedMetaDataVersion() throws IOException {
		say("getLoadedMetaDataVersion", state.loadedMetaDataVersion);
		return json(state.loadedMetaDataVersion);
	}

	@POST
	@Path("getServerTime")
	public String getServerTime() throws IOException {
		long now = state.now();
		say("getServerTime", now);
		return json(now);
	}

	@POST
	@Path("notifyLicenseUpdate")
	public void notifyLicenseUpdate() {
		state.units.keySet().forEach(id -> state.queue(id, Command.licensingChange, "true"));
		say("notifyLicenseUpdate", "licensingChange queued for " + state.units.size() + " units");
	}

	private AcquisitionUnit unitByName(String name) {
		return state.units.values().stream().filter(unit -> unit.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * The open audit of that data source and package, or a new one opened with the given status.
	 */
	private DataSourceAudit openAudit(long dataSourceId, String packageName, String status) throws AcquisitionServerException {
		for (DataSourceAudit audit : state.audits.values()) {
			if (audit.getDsId() == dataSourceId && audit.isOpen() && audit.getPackageName().equals(packageName)) {
				return audit;
			}
		}
		return newAudit(dataSourceId, packageName, status);
	}

	private DataSourceAudit newAudit(long dataSourceId, String packageName, String status) throws AcquisitionServerException {
		state.dataSource(dataSourceId);
		DataSourceAudit audit = new DataSourceAudit(packageName, status, DataSourceAudit.Type.START, dataSourceId, state.now(), DataSourceAudit.END_DATE, 1, 0);
		audit.setId(state.nextId());
		state.audits.put(audit.getId(), audit);
		return audit;
	}
}
