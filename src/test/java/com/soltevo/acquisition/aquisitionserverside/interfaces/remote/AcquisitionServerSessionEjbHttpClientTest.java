/*
 * Runs AcquisitionServerSessionEjbHttpClient against a new in-memory AcquisitionServerStandIn for
 * each test, loaded from stubs/seed.json and bound to a free port on 127.0.0.1. Each test builds
 * its own state through the client, most of them by first registering the unit that owns the
 * seed's data sources. Results are checked through more client calls, or by reading the server's
 * state directly with getAudits and getTestResults. Since the server is rebuilt before every test,
 * no test depends on another, but call order inside a test matters: audits must be created before
 * they are updated or closed, and listen hands each queued command out only once.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnitAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAuditDetail;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTestResult;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession.AuditType;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.acqserver.AcquisitionServerStandIn;

class AcquisitionServerSessionEjbHttpClientTest {
	/**
	 * Replaced in startServer and stopped in stopServer, so each test sees only the seed plus its
	 * own changes.
	 */
	private AcquisitionServerStandIn server;
	private AcquisitionServerSessionEjbHttpClient client;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the server bind any free port; getPort then reports the bound port, and the
		// client URL below must use it.
		server = AcquisitionServerStandIn.start(0, Paths.get("stubs/seed.json"));
		// setUserJWT returns the client itself, so the configured client can be assigned in one
		// expression.
		client = new AcquisitionServerSessionEjbHttpClient("http://127.0.0.1:" + server.getPort(), "tenant-1").setUserJWT("token-1");
	}

	@AfterEach
	void stopServer() {
		// A new server is started for every test, so each must be stopped here or the servers and
		// their ports would pile up.
		server.stop();
	}

	/** Registers the unit that the seed's data sources belong to. */
	private long registerUnit() throws AcquisitionServerException {
		// The name and uuid are the two keys the unit is later looked up by.
		AcquisitionUnit unit = new AcquisitionUnit("au-example", "uuid-1", "127.0.0.1", AcquisitionUnit.Status.CONNECTED, 60000, 0);
		// Two attributes with different values, so the lookup test can compare the returned values
		// as the set {lab, r2}.
		unit.addAttribute(new AcquisitionUnitAttribute("site", "lab"));
		unit.addAttribute(new AcquisitionUnitAttribute("rack", "r2"));
		// register answers with the stored unit, and its id is what the lease, listen and
		// data-source calls take.
		return client.register(unit).getId();
	}

	@Test
	void registeredUnitIsFoundByNameAndUuid() throws Exception {
		long id = registerUnit();
		// Both lookups must resolve to the same registered unit, so both are run through the same
		// checks.
		for (AcquisitionUnit found : List.of(client.getAcquisitionUnit("au-example"), client.getAcquisitionUnitByUuid("uuid-1"))) {
			assertEquals(id, found.getId());
			assertEquals(AcquisitionUnit.Status.CONNECTED, found.getStatus());
			// Values are compared as a set, so the order in which the server returns attributes
			// does not matter.
			assertEquals(Set.of("lab", "r2"), found.getAttributes().stream().map(AcquisitionUnitAttribute::getValue).collect(Collectors.toSet()));
		}
		// Registering the same name and uuid again must reuse the existing id rather than add a
		// second unit.
		assertEquals(id, registerUnit());
	}

	@Test
	void leaseCommandsAndUnregister() throws Exception {
		long id = registerUnit();
		// The renewal time is read before renewLease, so the next assertion can require that
		// renewal moved it strictly later.
		long lease = client.getAcquisitionUnit("au-example").getNextLeaseRenewal();
		client.renewLease(id);
		assertTrue(client.getAcquisitionUnit("au-example").getNextLeaseRenewal() > lease);
		// Neither call returns a value to check; the license update is expected to queue a
		// licensingChange command for the unit.
		client.reportAcquisitionUnitAudit(id, "all good");
		client.notifyLicenseUpdate();
		// The first listen must carry licensingChange and the second must be empty, so a queued
		// command is delivered once only.
		assertTrue(client.listen(id).containsKey(AcquisitionServerSession.Command.licensingChange.name()));
		assertTrue(client.listen(id).isEmpty());
		client.unregister(id);
		// After unregister, a lookup by name gives null instead of throwing.
		assertNull(client.getAcquisitionUnit("au-example"));
	}

	@Test
	void deactivatedDataSourceIsNoLongerRun() throws Exception {
		long id = registerUnit();
		// 103 is postponed in the seed.
		assertEquals(List.of(101L, 102L), client.getDataSourcesToRun(id).stream().map(DataSource::getId).collect(Collectors.toList()));
		// Deactivating 101 must both drop it from the run list and queue an update command whose
		// value is the id as text.
		client.updateIsActive(101, false);
		assertEquals(List.of(102L), client.getDataSourcesToRun(id).stream().map(DataSource::getId).collect(Collectors.toList()));
		assertEquals("101", client.listen(id).getProperty(AcquisitionServerSession.Command.update.name()));
		// An unknown id fails, and the server's text arrives unchanged as the exception message.
		assertEquals("DataSource Ids {999} not found.", assertThrows(AcquisitionServerException.class, () -> client.updateIsActive(999, true)).getMessage());
	}

	@Test
	void auditLifecycle() throws Exception {
		registerUnit();
		// createDsAudit returns the new audit's id, which every later update, close or cancel call
		// takes.
		long inventory = client.createDsAudit(101, "Inventory", "Acquiring");
		client.updateDsAudit(inventory, AuditType.ACQUIRING, "Acquiring 1 of 2");
		// Closing with SUCCESS, two details and 77 lets the history checks below read back the
		// success flag and the error-status CRC.
		client.closeDsAudit(inventory, AuditType.SUCCESS, "Success",
				List.of(new DataSourceAuditDetail("found 12 volumes"), new DataSourceAuditDetail("found 3 hosts")), 77);
		long performance = client.createDsAudit(101, "Performance", "Acquiring");
		// The second audit closes as ERROR with no details, so the history holds one audit of each
		// kind.
		client.closeDsAudit(performance, AuditType.ERROR, "Error", List.of(), 5);
		List<DataSourceAudit> history = client.getClosedAuditHistoryById(101);
		// History comes newest first, so performance, closed last, comes before inventory.
		assertEquals(List.of(performance, inventory), history.stream().map(DataSourceAudit::getId).collect(Collectors.toList()));
		// Index 1 is therefore the inventory audit, which carries the SUCCESS type and the 77
		// given when it was closed.
		assertTrue(history.get(1).isSuccess());
		assertEquals(77, history.get(1).getErrorStatusCRC());
		// The details are read from the server's own state, where the first audit for 101 is
		// expected to be the inventory one with both details.
		assertEquals(2, server.getAudits(101).get(0).getDetails().size());

		long cancelled = client.createDsAudit(102, "Inventory", "Acquiring");
		client.cancelDsAudit(cancelled);
		// A cancelled audit must leave no record on the server, closed or open.
		assertTrue(server.getAudits(102).isEmpty());

		// These calls take a data source id and a package name rather than an audit id; with the
		// cancelled audit gone, the audit they mark is the only one for 102.
		client.reportStandbyForPackage(102, "Performance");
		assertTrue(server.getAudits(102).get(0).isStandby());
		client.stopReportingAuditForPackage(102, "Performance");
		assertTrue(server.getAudits(102).get(0).isStoppedReportingDeviceStatus());
		// The standby and stop-reporting audits do not count as closed, so 102's closed history
		// stays empty.
		assertTrue(client.getClosedAuditHistoryById(102).isEmpty());
	}

	@Test
	void testDataSourceAndResults() throws Exception {
		// No unit needs to be registered for this call; the name, vendor and host come from the
		// seed.
		DataSource dataSource = client.getTestDataSource(102);
		assertEquals("switch-core", dataSource.getName());
		assertEquals("Netco", dataSource.getVendor());
		assertEquals("switch-core.example.com", dataSource.getAttributesAsProperties().getProperty("host"));

		// Results are kept under data source 102 in the order sent, so index 1 is expected to be
		// the failed performance result.
		client.addDataSourceTestResults(102, List.of(new DataSourceTestResult(DataSourceTestResult.Package.CONFIGURATION, DataSourceTestResult.Result.PASSED, "ok"),
				new DataSourceTestResult(DataSourceTestResult.Package.PERFORMANCE, DataSourceTestResult.Result.FAILED, "no counters")));
		List<DataSourceTestResult> kept = server.getTestResults(102);
		assertEquals(DataSourceTestResult.Result.FAILED, kept.get(1).getResult());
		assertEquals("no counters", kept.get(1).getMessage());
	}

	@Test
	void rekeyFetchesAttributesAndWritesThemBack() throws Exception {
		long id = registerUnit();
		// The bytes are the unit's new public key. The answer maps each data source id to its
		// attributes by name, and it includes all three seed sources, even the postponed 103.
		Map<Long, Map<String, DataSourceAttribute>> attributes = client.rekeyDatasources(id, new byte[] { 1, 2, 3 });
		assertEquals(Set.of(101L, 102L, 103L), attributes.keySet());
		assertEquals("cipher-array-east", attributes.get(101L).get("password").getValue());
		// The stored key is the Base64 text of the bytes {1, 2, 3}, which encode to AQID.
		assertEquals("AQID", client.getAcquisitionUnit("au-example").getPublicKey());

		// The write-back replaces only the attributes given, so password changes while host keeps
		// its seed value; the call answers true.
		assertTrue(client.rekeyDatasources(id, new byte[] { 1, 2, 3 }, Map.of(101L, Map.of("password", new DataSourceAttribute("password", "cipher-2")))));
		assertEquals("cipher-2", client.getTestDataSource(101).getAttributesAsProperties().getProperty("password"));
		assertEquals("array-east.example.com", client.getTestDataSource(101).getAttributesAsProperties().getProperty("host"));
		// An unknown data source id makes the write-back answer false instead of throwing.
		assertFalse(client.rekeyDatasources(id, new byte[] { 1 }, Map.of(999L, Map.of("password", new DataSourceAttribute("password", "x")))));
	}

	@Test
	void serverFacts() throws Exception {
		assertTrue(client.isAcquisitionDeployed());
		assertEquals("11.4.2", client.getLoadedMetaDataVersion());
		// The server time is compared with the local clock with a minute of slack, since both are
		// read on this machine but not at the same instant.
		assertTrue(Math.abs(client.getServerTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	void unknownUnitErrorCarriesServerMessage() {
		// renewLease on an id that was never registered fails, and the server's text becomes the
		// exception message.
		AcquisitionServerException e = assertThrows(AcquisitionServerException.class, () -> client.renewLease(424242));
		assertEquals("Acquisition unit 424242 is not registered", e.getMessage());
	}
}
