/*
 * Unit tests of the data classes' own logic, run with no database or server. They cover type
 * attribute parsing, value checks and XML output, status conclusion aggregation, attribute
 * replacement by business key, data source properties and postponement, audit status predicates,
 * and the wording of the missing data source message.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.onaro.commons.util.Pair;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion.AggregatedConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion.StatusConclusion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.PostLoad;

import org.junit.jupiter.api.Test;

class DataClassesTest {

	@Test
	void typeAttributeFromPropertiesChecksValuesAndWritesXml() throws Exception {
		DataSourceTypeAttribute port = new DataSourceTypeAttribute(7, Map.of(DataSourceTypeAttribute.NAME, "port", DataSourceTypeAttribute.VALUE, "22",
				DataSourceTypeAttribute.TYPE, "integer", DataSourceTypeAttribute.GUIORDER, "3", DataSourceTypeAttribute.DESCRIPTION, "SSH & \"scp\" <port>"));
		// An integer-typed attribute accepts "80" and rejects "eighty".
		assertTrue(port.checkValueType("80"));
		assertFalse(port.checkValueType("eighty"));
		StringBuilder xml = new StringBuilder();
		port.toXML(xml);
		// The description's &, ", < and > are escaped. Properties not given in the map come out
		// with their defaults: mandatory, editable, cloneable and bulkEditable true, password and
		// hidden false, level ADVANCED. The gui order does not appear in the XML.
		assertEquals("<property name=\"port\" value=\"22\" description=\"SSH &amp; &quot;scp&quot; &lt;port&gt;\" type=\"integer\" mandatory=\"true\" editable=\"true\" password=\"false\" hidden=\"false\""
				+ " cloneable=\"true\" level=\"ADVANCED\" bulkEditable=\"true\" />", xml.toString());

		DataSourceTypeAttribute mode = new DataSourceTypeAttribute(7, Map.of(DataSourceTypeAttribute.NAME, "mode", DataSourceTypeAttribute.VALUE, "a",
				DataSourceTypeAttribute.TYPE, "enum", DataSourceTypeAttribute.ENUM, "a;b", DataSourceTypeAttribute.GUIORDER, "1"));
		assertTrue(mode.checkValueType("b"));
		assertFalse(mode.checkValueType("c"));
		DataSourceTypeAttribute flag = new DataSourceTypeAttribute(7, Map.of(DataSourceTypeAttribute.NAME, "ssl", DataSourceTypeAttribute.VALUE, "true",
				DataSourceTypeAttribute.TYPE, "boolean", DataSourceTypeAttribute.GUIORDER, "2"));
		assertTrue(flag.checkValueType("false"));
		// The boolean check is case-sensitive: "false" passes and "True" fails.
		assertFalse(flag.checkValueType("True"));

		// Loaded as the persistence provider does: columns set on a no-arg instance, then @PostLoad.
		DataSourceTypeAttribute loaded = new DataSourceTypeAttribute();
		// The type text goes straight into the typeString field, so the checks below pass only if
		// the @PostLoad step derives the attribute's type from the stored text.
		Field typeColumn = DataSourceTypeAttribute.class.getDeclaredField("typeString");
		typeColumn.setAccessible(true);
		typeColumn.set(loaded, "enum");
		loaded.setEnumsStr("a;b");
		// Every @PostLoad method is invoked, whatever its name, just as the provider would after a
		// load.
		for (Method method : DataSourceTypeAttribute.class.getDeclaredMethods()) {
			if (method.isAnnotationPresent(PostLoad.class)) {
				method.setAccessible(true);
				method.invoke(loaded);
			}
		}
		assertTrue(loaded.checkValueType("b"));
		assertFalse(loaded.checkValueType("c"));
		// A map carrying only a name and a value is rejected.
		assertThrows(IllegalArgumentException.class,
				() -> new DataSourceTypeAttribute(7, Map.of(DataSourceTypeAttribute.NAME, "x", DataSourceTypeAttribute.VALUE, "1")));
	}

	@Test
	void statusConclusionAggregatesPackagesInOrder() {
		DataSourceStatusConclusion mixed = new DataSourceStatusConclusion(5);
		// With no packages added yet, the aggregate is NA.
		assertEquals(AggregatedConclusion.NA, mixed.getAggregatedConclusion());
		mixed.addStatusAndConclusion(DataSourceAudit.Package.Inventory, new Pair<>(DataSourceBaselineDetails.Status.SUCCESS, StatusConclusion.NO_CHANGE_SUCCESS));
		// A single NO_CHANGE_SUCCESS outcome makes the aggregate BETTER.
		assertEquals(AggregatedConclusion.BETTER, mixed.getAggregatedConclusion());
		mixed.addStatusAndConclusion(DataSourceAudit.Package.Performance, new Pair<>(DataSourceBaselineDetails.Status.SUCCESS, StatusConclusion.BEFORE_SUCCESS_NOW_ERROR));
		// Adding a BEFORE_SUCCESS_NOW_ERROR beside a success turns the mixed result back into NA
		// rather than BETTER or WORSE.
		assertEquals(AggregatedConclusion.NA, mixed.getAggregatedConclusion());

		DataSourceStatusConclusion worse = new DataSourceStatusConclusion(6);
		worse.addStatusAndConclusion(DataSourceAudit.Package.Inventory, new Pair<>(DataSourceBaselineDetails.Status.SUCCESS, StatusConclusion.BEFORE_SUCCESS_NOW_ERROR));
		worse.addStatusAndConclusion(DataSourceAudit.Package.Performance, new Pair<>(DataSourceBaselineDetails.Status.ERROR, StatusConclusion.POLLING));
		// When every package ends in a non-success outcome, here BEFORE_SUCCESS_NOW_ERROR and
		// POLLING, the aggregate is WORSE.
		assertEquals(AggregatedConclusion.WORSE, worse.getAggregatedConclusion());
		// One entry is kept per package, so two packages give a size of 2.
		assertEquals(2, worse.getPackageToStatusBeforePatchAndConclusion().size());
		assertFalse(DataSourceStatusConclusion.SUCCESS.contains(StatusConclusion.DIFF_ERROR));
	}

	@Test
	void acquisitionUnitUpdatesAttributesByBusinessKeyAndKeepsStatusText() {
		AcquisitionUnit unit = new AcquisitionUnit("au1", "uuid-1", "127.0.0.1", AcquisitionUnit.Status.CONNECTED, 60000, 0);
		unit.addAttribute(new AcquisitionUnitAttribute("site", "a"));
		// The second "site" attribute replaces the first rather than being added beside it, so the
		// set keeps one entry with value "b".
		unit.addAttribute(new AcquisitionUnitAttribute("site", "b"));
		assertEquals(1, unit.getAttributes().size());
		assertEquals("b", unit.getAttributes().iterator().next().getValue());

		assertEquals(AcquisitionUnit.Status.CONNECTED, unit.getStatus());
		unit.setStatus(AcquisitionUnit.Status.WARN);
		assertEquals(AcquisitionUnit.Status.WARN, unit.getStatus());
		// parseString rejects a text that is not a status, here "OK", with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> AcquisitionUnit.Status.parseString("OK"));
	}

	@Test
	void dataSourcePropertiesAndPostponement() {
		DataSourceTypeVendorModel model = new DataSourceTypeVendorModel(new DataSourceTypeVendorModelId(1, 2), "Acme", "Acme", "Array 9", "array");
		DataSource ds = new DataSource(1, "ds1", model, "ok", "", 0, DataSource.DEFAULT_RESUME_TIME, 0, true);
		ds.addAttribute(new DataSourceAttribute("ip", "127.0.0.1"));
		ds.addAttribute(new DataSourceAttribute("datasource.vendor", "Other"));
		Properties properties = ds.getAttributesAsProperties();
		assertEquals("127.0.0.1", properties.getProperty("ip"));
		// The model's vendor "Acme" overrides the attribute that sets datasource.vendor to
		// "Other", and the model also supplies datasource.model.
		assertEquals("Acme", properties.getProperty("datasource.vendor"));
		assertEquals("Array 9", properties.getProperty("datasource.model"));

		// The default resume time does not postpone the data source.
		assertFalse(ds.isPostponed());
		// A data source counts as postponed only while its resume time lies in the future, so one
		// minute ahead is postponed and one millisecond in the past is not.
		ds.setResumeTime(System.currentTimeMillis() + 60000);
		assertTrue(ds.isPostponed());
		ds.setResumeTime(System.currentTimeMillis() - 1);
		assertFalse(ds.isPostponed());
	}

	@Test
	void auditStatusPredicates() {
		// An end time of END_DATE marks the audit as open.
		DataSourceAudit audit = new DataSourceAudit("Inventory", "Acquiring 3 of 5", DataSourceAudit.Type.ACQUIRING, 1, 0, DataSourceAudit.END_DATE, 1, 0);
		assertTrue(audit.isOpen());
		assertTrue(audit.isRunning());
		audit.setStatus("Stand-by");
		// "Stand-by" counts as standby and not as running, while the earlier "Acquiring 3 of 5"
		// counted as running.
		assertTrue(audit.isStandby());
		assertFalse(audit.isRunning());
		audit.setStatus("Stopped reporting device 7");
		// A status beginning with "Stopped reporting device" matches, even with a device number
		// after it.
		assertTrue(audit.isStoppedReportingDeviceStatus());
		audit.setStatus(null);
		// A null status is simply not running and throws nothing.
		assertFalse(audit.isRunning());
		// Any end time other than END_DATE closes the audit.
		audit.setEndTime(1);
		assertFalse(audit.isOpen());
	}

	@Test
	void missingDataSourceMessage() {
		assertEquals("DataSource Ids {7} not found.", new DataSourceDoesNotExistException(7L).getMessage());
		// Ids are listed inside braces and separated by ", ", for one id as well as for several.
		assertEquals("DataSource Ids {3, 7} not found.", DataSourceDoesNotExistException.buildString(List.of(3L, 7L)));
	}
}
