/*
 * Stand-in for the acquisition server: the PatchRemote endpoints that PatchRemoteEjbHttpClient
 * calls. Uploaded patch files are read with the project's own AcquisitionPatch, as the server
 * reads them, so only patches signed for the installed acquisition certificate pass.
 */
package stub.acqserver;

import com.onaro.commons.util.Pair;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceBaseline;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceBaselineDetails;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion.AggregatedConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion.StatusConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTypesNotMatchException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.Patch;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.PatchExistException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.PatchRecommendation;
import com.soltevo.acquisition.aquisitionserverside.util.AcquisitionPatch;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Path("/PatchRemote")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PatchResource extends StandInResource {

	PatchResource(StandInState state) {
		super(state);
	}

	@POST
	@Path("getPatchMetaData")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String getPatchMetaData(MultipartFormDataInput form) throws IOException {
		Patch patch = readPatchFile(form);
		say("getPatchMetaData", "patch " + patch.getName() + " " + patch.getPatchVersion() + " for types " + patch.getAffectedDataSourceTypeIds());
		return json(patch);
	}

	@POST
	@Path("getReplacePatchMetaData")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String getReplacePatchMetaData(MultipartFormDataInput form) throws IOException, AcquisitionServerException {
		Patch patch = readPatchFile(form);
		long patchId = Long.parseLong(form.getFormDataPart("patchId", String.class, null));
		checkSameTypes(patch(patchId), patch);
		say("getReplacePatchMetaData", "patch " + patch.getName() + " can replace patch " + patchId);
		return json(patch);
	}

	@POST
	@Path("uploadPatch")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String uploadPatch(MultipartFormDataInput form) throws IOException, AcquisitionServerException {
		Patch patch = readPatchFile(form);
		List<Patch> covering = activePatches().stream()
				.filter(active -> !Collections.disjoint(active.getAffectedDataSourceTypeIds(), patch.getAffectedDataSourceTypeIds())).collect(Collectors.toList());
		if (!covering.isEmpty()) {
			throw new PatchExistException("An active patch already covers data source types of " + patch.getAffectedDataSourceTypeIds(), covering);
		}
		store(patch);
		say("uploadPatch", "patch " + patch.getId() + " " + patch.getName() + " active");
		return json(patch);
	}

	@POST
	@Path("getAllActivePatches")
	public String getAllActivePatches() throws IOException {
		List<Patch> active = activePatches();
		say("getAllActivePatches", active.size() + " active patches");
		return json(active);
	}

	@POST
	@Path("findActivePatch")
	public String findActivePatch(@QueryParam("patchId") long patchId) throws IOException, AcquisitionServerException {
		Patch patch = activePatch(patchId);
		say("findActivePatch", "patch " + patchId + " " + patch.getName());
		return json(patch);
	}

	@POST
	@Path("approvePatch")
	public void approvePatch(@QueryParam("patchId") long patchId) throws AcquisitionServerException {
		end(activePatch(patchId), Patch.State.APPROVED);
		say("approvePatch", "patch " + patchId + " approved");
	}

	@POST
	@Path("rollbackPatch")
	public void rollbackPatch(@QueryParam("patchId") long patchId) throws AcquisitionServerException {
		end(activePatch(patchId), Patch.State.ROLLED_BACK);
		say("rollbackPatch", "patch " + patchId + " rolled back");
	}

	@POST
	@Path("replacePatch")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void replacePatch(MultipartFormDataInput form) throws IOException, AcquisitionServerException {
		Patch patch = readPatchFile(form);
		Patch replaced = activePatch(Long.parseLong(form.getFormDataPart("patchId", String.class, null)));
		checkSameTypes(replaced, patch);
		replace(replaced, patch);
		say("replacePatch", "patch " + replaced.getId() + " replaced by patch " + patch.getId());
	}

	@POST
	@Path("updatePatchComments")
	public void updatePatchComments(@QueryParam("patchId") long patchId, @QueryParam("comments") String comments) throws AcquisitionServerException {
		patch(patchId).setComments(comments);
		say("updatePatchComments", "patch " + patchId + ": " + comments);
	}

	@POST
	@Path("getPatchByDataSource")
	public String getPatchByDataSource(@QueryParam("dataSourceId") long dataSourceId) throws IOException, AcquisitionServerException {
		long typeId = state.dataSource(dataSourceId).getDsTypeId();
		Patch patch = activePatches().stream().filter(active -> active.getAffectedDataSourceTypeIds().contains(typeId)).findFirst().orElse(null);
		say("getPatchByDataSource", "data source " + dataSourceId + (patch == null ? " is not patched" : " is patched by " + patch.getId()));
		return json(patch);
	}

	/**
	 * Baselines each data source of the given types with the latest closed audit of each package.
	 */
	@POST
	@Path("createPatchForTest")
	public String createPatchForTest(String body) throws IOException {
		Set<Long> typeIds = mapper.readValue(body, mapper.getTypeFactory().constructCollectionType(Set.class, Long.class));
		Patch patch = store(new Patch("Test patch", "Test of data source types " + typeIds, state.serverVersion, typeIds));
		List<DataSourceBaseline> baselines = new ArrayList<>();
		for (DataSource dataSource : state.dataSources.values()) {
			if (typeIds.contains(dataSource.getDsTypeId())) {
				DataSourceBaseline baseline = new DataSourceBaseline(dataSource.getId());
				for (DataSourceAudit.Package packageName : DataSourceAudit.Package.values()) {
					DataSourceAudit audit = latestClosedAudit(dataSource.getId(), packageName, 0);
					if (audit != null) {
						baseline.addBaselineDetail(new DataSourceBaselineDetails(packageName, status(audit), audit.getErrorStatusCRC(), audit.getEndTime()));
					}
				}
				baselines.add(baseline);
			}
		}
		state.baselines.put(patch.getId(), baselines);
		say("createPatchForTest", "patch " + patch.getId() + " baselines " + baselines.size() + " data sources");
		return json(patch);
	}

	@POST
	@Path("replacePatchForTest")
	public String replacePatchForTest(@QueryParam("patchId") long patchId) throws IOException, AcquisitionServerException {
		Patch replaced = activePatch(patchId);
		Patch patch = replace(replaced, new Patch(replaced.getName(), replaced.getDescription(), replaced.getPatchVersion(), replaced.getAffectedDataSourceTypeIds()));
		say("replacePatchForTest", "patch " + patchId + " replaced by patch " + patch.getId());
		return json(patch);
	}

	/**
	 * Compares each baseline package with the latest audit of that package closed since the patch
	 * started, and sets the patch's recommendation from the data sources' aggregates.
	 */
	@POST
	@Path("getDataSourceStatusConclusion")
	public String getDataSourceStatusConclusion(@QueryParam("patchId") long patchId) throws IOException, AcquisitionServerException {
		Patch patch = patch(patchId);
		Map<Long, DataSourceStatusConclusion> conclusions = new HashMap<>();
		boolean anyClosed = false;
		for (DataSourceBaseline baseline : state.baselines.getOrDefault(patchId, List.of())) {
			DataSourceStatusConclusion conclusion = new DataSourceStatusConclusion(baseline.getDsId());
			for (DataSourceBaselineDetails before : baseline.getDetails()) {
				DataSourceAudit audit = latestClosedAudit(baseline.getDsId(), before.getPackageName(), patch.getStartTime());
				anyClosed |= audit != null;
				conclusion.addStatusAndConclusion(before.getPackageName(), new Pair<>(before.getStatus(), conclude(before.getStatus(), audit)));
			}
			conclusions.put(baseline.getDsId(), conclusion);
		}
		Set<AggregatedConclusion> aggregates = conclusions.values().stream().map(DataSourceStatusConclusion::getAggregatedConclusion).collect(Collectors.toSet());
		patch.setRecommendation(aggregates.contains(AggregatedConclusion.WORSE) ? PatchRecommendation.ROLLBACK
				: !anyClosed ? PatchRecommendation.VERIFYING
				: aggregates.equals(Set.of(AggregatedConclusion.BETTER)) ? PatchRecommendation.APPROVE : PatchRecommendation.NA);
		say("getDataSourceStatusConclusion", "patch " + patchId + " " + aggregates + ": " + patch.getRecommendation());
		return json(conclusions);
	}

	@POST
	@Path("checkPatchVersion")
	public void checkPatchVersion(@QueryParam("serverVersion") String serverVersion, @QueryParam("patchVersion") String patchVersion)
			throws AcquisitionServerException {
		for (String version : List.of(String.valueOf(serverVersion), String.valueOf(patchVersion))) {
			if (!version.matches("\\d+(\\.\\d+)*")) {
				throw new AcquisitionServerException("'" + version + "' is not a version: non-negative integers separated by '.'");
			}
		}
		String[] server = serverVersion.split("\\.");
		String[] patch = patchVersion.split("\\.");
		int comparison = 0;
		for (int i = 0; i < Math.max(server.length, patch.length) && comparison == 0; i++) {
			comparison = new BigInteger(i < server.length ? server[i] : "0").compareTo(new BigInteger(i < patch.length ? patch[i] : "0"));
		}
		if (comparison <= 0) {
			throw new AcquisitionServerException("Server version " + serverVersion + " is not greater than patch version " + patchVersion);
		}
		say("checkPatchVersion", "server " + serverVersion + " is greater than patch " + patchVersion);
	}

	@POST
	@Path("setServerVersion")
	public void setServerVersion(@QueryParam("serverVersion") String serverVersion) {
		state.serverVersion = serverVersion;
		say("setServerVersion", serverVersion);
	}

	/**
	 * Keeps the uploaded part "patchFile" in a temporary file while AcquisitionPatch reads it.
	 */
	private Patch readPatchFile(MultipartFormDataInput form) throws IOException {
		java.nio.file.Path file = Files.createTempFile("patch", ".jar");
		try (InputStream in = form.getFormDataPart("patchFile", InputStream.class, null)) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			AcquisitionPatch patchFile = new AcquisitionPatch(file.toFile());
			return new Patch(patchFile.getName(), patchFile.getDescription(), patchFile.getVersion(), patchFile.getAffectedDataSourceTypeIDs());
		} finally {
			Files.delete(file);
		}
	}

	private Patch store(Patch patch) {
		patch.setId(state.nextId());
		patch.setState(Patch.State.ACTIVE);
		patch.setStartTime(state.now());
		state.patches.put(patch.getId(), patch);
		return patch;
	}

	private void end(Patch patch, Patch.State endState) {
		patch.setState(endState);
		patch.setEndTime(state.now());
	}

	/**
	 * Stores the new patch active in place of the replaced one, with the replaced one's baselines.
	 */
	private Patch replace(Patch replaced, Patch patch) {
		end(replaced, Patch.State.REPLACED);
		store(patch);
		state.baselines.put(patch.getId(), state.baselines.getOrDefault(replaced.getId(), List.of()));
		return patch;
	}

	private Patch patch(long patchId) throws AcquisitionServerException {
		Patch patch = state.patches.get(patchId);
		if (patch == null) {
			throw new AcquisitionServerException("Patch " + patchId + " does not exist");
		}
		return patch;
	}

	private Patch activePatch(long patchId) throws AcquisitionServerException {
		Patch patch = patch(patchId);
		if (patch.getState() != Patch.State.ACTIVE) {
			throw new AcquisitionServerException("Patch " + patchId + " is not active but " + patch.getState());
		}
		return patch;
	}

	private List<Patch> activePatches() {
		return state.patches.values().stream().filter(patch -> patch.getState() == Patch.State.ACTIVE).collect(Collectors.toList());
	}

	private static void checkSameTypes(Patch existing, Patch patch) throws DataSourceTypesNotMatchException {
		if (!existing.getAffectedDataSourceTypeIds().equals(patch.getAffectedDataSourceTypeIds())) {
			throw new DataSourceTypesNotMatchException(existing.getAffectedDataSourceTypeIds(), patch.getAffectedDataSourceTypeIds());
		}
	}

	/**
	 * The latest audit of that package closed after the given time, or null.
	 */
	private DataSourceAudit latestClosedAudit(long dataSourceId, DataSourceAudit.Package packageName, long after) {
		return state.audits.values().stream()
				.filter(audit -> audit.getDsId() == dataSourceId && !audit.isOpen() && packageName.name().equals(audit.getPackageName()) && audit.getEndTime() > after)
				.max(Comparator.comparingLong(DataSourceAudit::getEndTime)).orElse(null);
	}

	private static DataSourceBaselineDetails.Status status(DataSourceAudit audit) {
		return audit.getType() == DataSourceAudit.Type.SUCCESS ? DataSourceBaselineDetails.Status.SUCCESS : DataSourceBaselineDetails.Status.ERROR;
	}

	private static StatusConclusion conclude(DataSourceBaselineDetails.Status before, DataSourceAudit now) {
		if (now == null) {
			return StatusConclusion.POLLING;
		}
		boolean wasSuccess = before == DataSourceBaselineDetails.Status.SUCCESS;
		boolean isSuccess = status(now) == DataSourceBaselineDetails.Status.SUCCESS;
		return wasSuccess ? (isSuccess ? StatusConclusion.NO_CHANGE_SUCCESS : StatusConclusion.BEFORE_SUCCESS_NOW_ERROR)
				: (isSuccess ? StatusConclusion.BEFORE_FAIL_NOW_SUCCESS : StatusConclusion.NO_CHANGE_ERROR);
	}
}
