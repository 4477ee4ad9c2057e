/*
 * Runs PatchRemoteEjbHttpClient against a new AcquisitionServerStandIn whose PatchResource reads
 * each uploaded jar with AcquisitionPatch, so every patch file here is built and signed by
 * PatchJars. A second client, session, opens and closes data source audits, which give the patch
 * conclusions something to compare with their baselines. Patch state lives only on the server:
 * storing a patch gives it a new id, the ACTIVE state and a start time, while approve, rollback
 * and replace end it, after which findActivePatch refuses it. Tests therefore upload or create a
 * patch first and then act on the id they get back.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceBaselineDetails;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion.AggregatedConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion.StatusConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.Patch;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.PatchRecommendation;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession.AuditType;
import com.soltevo.acquisition.aquisitionserverside.util.PatchJars;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.acqserver.AcquisitionServerStandIn;

class PatchRemoteEjbHttpClientTest {
	/**
	 * JUnit gives each test a new folder, which holds the jars built here and is removed
	 * afterwards.
	 */
	@TempDir
	Path dir;
	private AcquisitionServerStandIn server;
	private PatchRemoteEjbHttpClient client;
	private AcquisitionServerSessionEjbHttpClient session;
	private File patchFile;

	@BeforeEach
	void startServer() throws Exception {
		// Calling PatchJars before the server starts makes sure its certificate is installed
		// before any request can make the server load AcquisitionPatch.
		patchFile = PatchJars.signed(dir, PatchJars.properties(), PatchJars.files());
		server = AcquisitionServerStandIn.start(0, Paths.get("stubs/seed.json"));
		client = new PatchRemoteEjbHttpClient("http://127.0.0.1:" + server.getPort(), "tenant-1").setUserJWT("token-1");
		// Both clients point at the same server, so audits closed through session feed the patch
		// conclusions.
		session = new AcquisitionServerSessionEjbHttpClient("http://127.0.0.1:" + server.getPort(), "tenant-1").setUserJWT("token-1");
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	private List<Long> activeIds() throws AcquisitionServerException {
		// Only patches in state ACTIVE are listed; approved, rolled-back and replaced ones drop
		// out.
		return client.getAllActivePatches().stream().map(Patch::getId).collect(Collectors.toList());
	}

	@Test
	void metaDataOfValidRejectedAndMissingFiles() throws Exception {
		// The server only parses the file here and stores nothing, which is why no patch is active
		// afterwards.
		Patch patch = client.getPatchMetaData(patchFile);
		assertEquals("Array fix", patch.getName());
		assertEquals("Fixes volume collection", patch.getDescription());
		assertEquals("7.3.1", patch.getPatchVersion());
		// The ids come from the type list "12, 14" set in PatchJars.properties.
		assertEquals(Set.of(12L, 14L), patch.getAffectedDataSourceTypeIds());
		assertTrue(activeIds().isEmpty());

		// An entry added after signing has no signature, and AcquisitionPatch's message reaches
		// the client unchanged.
		assertEquals("No certificate found for file extra.xml",
				assertThrows(AcquisitionServerException.class, () -> client.getPatchMetaData(PatchJars.changed(patchFile, "extra.xml", "<x/>"))).getMessage());
		File missing = dir.resolve("missing.jar").toFile();
		// A path with no file fails with a message naming its absolute path.
		assertEquals("Failed to find file: " + missing.getAbsolutePath(),
				assertThrows(AcquisitionServerException.class, () -> client.getPatchMetaData(missing)).getMessage());
	}

	@Test
	void uploadCommentAndApprove() throws Exception {
		// The server refuses an upload when any active patch shares a data source type with it;
		// here none is active yet.
		long id = client.uploadPatch(patchFile).getId();
		assertEquals(List.of(id), activeIds());
		// Data source 101 is of type 12, which this patch covers, so the lookup by data source
		// finds it.
		assertEquals(id, client.getPatchByDataSource(101).getId());
		// Uploading the same jar again overlaps on both types; only the prefix is checked because
		// the message ends with the set of types, whose printed order is not fixed.
		assertTrue(assertThrows(AcquisitionServerException.class, () -> client.uploadPatch(patchFile)).getMessage().startsWith("An active patch already covers"));

		client.updatePatchComments(id, "looks good");
		assertEquals("looks good", client.findActivePatch(id).getComments());
		// Approval ends the patch, so it leaves the active list and findActivePatch names its new
		// state in the error.
		client.approvePatch(id);
		assertTrue(activeIds().isEmpty());
		assertEquals("Patch " + id + " is not active but APPROVED", assertThrows(AcquisitionServerException.class, () -> client.findActivePatch(id)).getMessage());
	}

	@Test
	void replaceWithPatchOfTheSameTypes() throws Exception {
		long id = client.uploadPatch(patchFile).getId();
		Properties arraysOnly = PatchJars.properties();
		// Narrowing the types to 12 alone gives a set different from the stored {12, 14};
		// replacing needs equal sets, not just overlapping ones.
		arraysOnly.setProperty("affected-types", "12");
		File narrower = PatchJars.signed(dir, arraysOnly, PatchJars.files());
		assertEquals("Data source types not matching those from existing patch",
				assertThrows(AcquisitionServerException.class, () -> client.getReplacePatchMetaData(narrower, id)).getMessage());
		Properties newer = PatchJars.properties();
		// Same types but a newer version, so this jar passes the type check and reports its own
		// version.
		newer.setProperty("server-oci-version", "7.3.2");
		File replacement = PatchJars.signed(dir, newer, PatchJars.files());
		assertEquals("7.3.2", client.getReplacePatchMetaData(replacement, id).getPatchVersion());

		// The old patch ends as REPLACED and the new one is stored under a fresh id, so exactly
		// one patch stays active.
		client.replacePatch(id, replacement);
		List<Patch> active = client.getAllActivePatches();
		assertEquals(1, active.size());
		assertEquals("7.3.2", active.get(0).getPatchVersion());
		assertTrue(active.get(0).getId() != id);
	}

	@Test
	void rollbackLeavesDataSourceUnpatched() throws Exception {
		long id = client.uploadPatch(patchFile).getId();
		// A rolled-back patch is no longer active, so no active patch covers 101's type and the
		// lookup gives null.
		client.rollbackPatch(id);
		assertTrue(activeIds().isEmpty());
		assertNull(client.getPatchByDataSource(101));
	}

	private void closeAudit(long dataSourceId, DataSourceAudit.Package packageName, AuditType type) throws AcquisitionServerException {
		// Only the SUCCESS type counts as success on the server; any other type counts as error,
		// and the message text and the 3 do not affect the conclusions.
		long audit = session.createDsAudit(dataSourceId, packageName.name(), "Acquiring");
		session.closeDsAudit(audit, type, type == AuditType.SUCCESS ? "Success" : "Error", List.of(), 3);
	}

	@Test
	void conclusionsAgainstBaselinesGiveRecommendation() throws Exception {
		// These audits close before the patch exists, so they become the baselines: Inventory
		// success and Performance error for 101, and Inventory success for 103.
		closeAudit(101, DataSourceAudit.Package.Inventory, AuditType.SUCCESS);
		closeAudit(101, DataSourceAudit.Package.Performance, AuditType.ERROR);
		closeAudit(103, DataSourceAudit.Package.Inventory, AuditType.SUCCESS);
		// Every data source of type 12, here 101 and 103, is baselined with its latest closed
		// audit per package.
		long id = client.createPatchForTest(Set.of(12L)).getId();
		assertEquals(Set.of(101L, 103L), client.getDataSourceStatusConclusion(id).keySet());
		// No audit has closed since the patch started, so the server sets VERIFYING as long as no
		// aggregate is WORSE.
		assertEquals(PatchRecommendation.VERIFYING, client.findActivePatch(id).getRecommendation());

		// A failed Inventory audit after the start turns 101's Inventory from SUCCESS into
		// BEFORE_SUCCESS_NOW_ERROR; Performance has no new audit and stays POLLING.
		closeAudit(101, DataSourceAudit.Package.Inventory, AuditType.ERROR);
		Map<Long, DataSourceStatusConclusion> conclusions = client.getDataSourceStatusConclusion(id);
		// Each package maps to a Pair whose x is the baseline status and whose y is the conclusion
		// from the newest audit closed since the patch started.
		Map<DataSourceAudit.Package, com.onaro.commons.util.Pair<DataSourceBaselineDetails.Status, StatusConclusion>> packages = conclusions.get(101L)
				.getPackageToStatusBeforePatchAndConclusion();
		assertEquals(DataSourceBaselineDetails.Status.SUCCESS, packages.get(DataSourceAudit.Package.Inventory).x);
		assertEquals(StatusConclusion.BEFORE_SUCCESS_NOW_ERROR, packages.get(DataSourceAudit.Package.Inventory).y);
		assertEquals(StatusConclusion.POLLING, packages.get(DataSourceAudit.Package.Performance).y);
		// A single WORSE data source is enough for the server to recommend ROLLBACK, whatever the
		// other data sources show.
		assertEquals(AggregatedConclusion.WORSE, conclusions.get(101L).getAggregatedConclusion());
		assertEquals(PatchRecommendation.ROLLBACK, client.findActivePatch(id).getRecommendation());

		// The copy is stored under a new id with its own start time and the same baselines, so
		// audits closed before it no longer count.
		long copy = client.replacePatchForTest(id).getId();
		closeAudit(101, DataSourceAudit.Package.Inventory, AuditType.SUCCESS);
		closeAudit(101, DataSourceAudit.Package.Performance, AuditType.SUCCESS);
		// 101 now succeeds in both packages while 103 has no new audit; some audit has closed but
		// not every aggregate is BETTER, so the result is NA.
		assertEquals(PatchRecommendation.NA, recommendation(copy));
		closeAudit(103, DataSourceAudit.Package.Inventory, AuditType.SUCCESS);
		// Once 103 also succeeds, every aggregate is BETTER and APPROVE is recommended; the copy
		// stays active, as a recommendation changes no state.
		assertEquals(PatchRecommendation.APPROVE, recommendation(copy));
		assertEquals(List.of(copy), activeIds());
	}

	private PatchRecommendation recommendation(long patchId) throws AcquisitionServerException {
		// The recommendation is recomputed only by this call, so it runs first and its result is
		// discarded.
		client.getDataSourceStatusConclusion(patchId);
		return client.findActivePatch(patchId).getRecommendation();
	}

	@Test
	void patchVersionsAndServerVersion() throws Exception {
		// Versions are compared part by part as integers, with missing parts counting as 0, so
		// 7.10.0 beats 7.9.3 because 10 > 9.
		client.checkPatchVersion("7.10.0", "7.9.3");
		// 7.3 against 7.3.0 compares 7 with 7, 3 with 3, then 0 with 0; the versions are equal,
		// and a server version must be strictly greater.
		assertEquals("Server version 7.3 is not greater than patch version 7.3.0",
				assertThrows(AcquisitionServerException.class, () -> client.checkPatchVersion("7.3", "7.3.0")).getMessage());
		// Both versions must be digits separated by dots, and '7.x' fails that pattern before any
		// comparison.
		assertTrue(assertThrows(AcquisitionServerException.class, () -> client.checkPatchVersion("7.3", "7.x")).getMessage().startsWith("'7.x' is not a version"));
		client.setServerVersion("8.0");
		// A test patch takes the server's current version, so after setServerVersion it reports
		// 8.0.
		assertEquals("8.0", client.createPatchForTest(Set.of(14L)).getPatchVersion());
	}
}
