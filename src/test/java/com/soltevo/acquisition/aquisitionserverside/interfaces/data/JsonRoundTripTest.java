/*
 * Checks that data objects come back unchanged after a write and read through the shared mapper,
 * which fixes the JSON format both sides must agree on.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JsonRoundTripTest {
	/**
	 * This is the same mapper instance that RmiHttpClient uses, so these tests cover the actual
	 * wire format.
	 */
	private final ObjectMapper mapper = ObjectMapperAccess.getInstance().get();

	@Test
	void acquisitionUnitAndTestResultComeBackUnchanged() throws Exception {
		AcquisitionUnit unit = new AcquisitionUnit("au1", "uuid-1", "127.0.0.1", AcquisitionUnit.Status.WARN, 60000, 5);
		unit.addAttribute(new AcquisitionUnitAttribute("site", "a"));
		unit.addAttribute(new AcquisitionUnitAttribute("rack", "b"));

		// The status, uuid and both attribute values survive the trip, even though the mapper
		// reads fields only.
		AcquisitionUnit copy = mapper.readValue(mapper.writeValueAsString(unit), AcquisitionUnit.class);
		assertEquals(AcquisitionUnit.Status.WARN, copy.getStatus());
		assertEquals("uuid-1", copy.getUuid());
		assertEquals(Set.of("a", "b"), copy.getAttributes().stream().map(AcquisitionUnitAttribute::getValue).collect(Collectors.toSet()));
		// The business-key index came back too, holding the same instances as the set.
		copy.addAttribute(new AcquisitionUnitAttribute("site", "c"));
		// "site" now holds "c" while "rack" still holds "b", so the new attribute replaced the old
		// one instead of being added as a third.
		assertEquals(Set.of("c", "b"), copy.getAttributes().stream().map(AcquisitionUnitAttribute::getValue).collect(Collectors.toSet()));

		// Enums and the message go through private fields only, so this also checks that a class
		// with no setters can be rebuilt.
		DataSourceTestResult result = new DataSourceTestResult(DataSourceTestResult.Package.PERFORMANCE, DataSourceTestResult.Result.FAILED, "timeout");
		DataSourceTestResult resultCopy = mapper.readValue(mapper.writeValueAsString(result), DataSourceTestResult.class);
		assertEquals(DataSourceTestResult.Package.PERFORMANCE, resultCopy.getPackage());
		assertEquals(DataSourceTestResult.Result.FAILED, resultCopy.getResult());
		assertEquals("timeout", resultCopy.getMessage());
	}
}
