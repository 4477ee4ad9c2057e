/*
 * Bundles several call arguments into single request objects and lets a structured map key pass
 * through JSON. Each request class has an empty constructor, a constructor that sets its fields,
 * and getters, which is the shape a JSON mapper needs to write and rebuild it. The key serializer
 * and key deserializer form a pair: the first writes a key as the JSON text of the whole key
 * object, used as a property name, and the second parses that text back. Both take their mapper
 * from ObjectMapperAccess, so a key read back matches the one written only while both sides use
 * that same mapper setup.
 */
package com.soltevo.ci.acquisitionserverside.interfaces;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnitAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAuditDetail;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTestResult;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * This class allows us to crate wrapping objects for the existing AcquisitionServer interface
 * (Keys with nested properties, multiple arguments)
 */

public class AcquisitionServerWrapper {

	/**
	 * Wraps the arguments for closing a data source audit with messages.
	 */
	public static class CloseDsAuditRequest {
		private long auditSessionId;
		private AcquisitionServerSession.AuditType type;
		private String status;
		private List<DataSourceAuditDetail> messages;
		/**
		 * Carried as given; nothing in this class computes or checks it.
		 */
		private long crc;

		/**
		 * Leaves auditSessionId and crc at 0 and the other fields null; with no setters, only the
		 * full constructor or field-level binding can fill them.
		 */
		public CloseDsAuditRequest() {
		}

		public CloseDsAuditRequest(long auditSessionId, AcquisitionServerSession.AuditType type, String status,
									List<DataSourceAuditDetail> messages, long crc) {
			this.auditSessionId = auditSessionId;
			this.type = type;
			this.status = status;
			this.messages = messages;
			this.crc = crc;
		}

		public long getAuditSessionId() {
			return auditSessionId;
		}

		public AcquisitionServerSession.AuditType getType() {
			return type;
		}

		public String getStatus() {
			return status;
		}

		public List<DataSourceAuditDetail> getMessages() {
			return messages;
		}

		public long getCrc() {
			return crc;
		}
	}

	/**
	 * Wraps the arguments for updating a data source audit status.
	 */
	public static class UpdateDsAuditRequest {
		private long auditSessionId;
		private AcquisitionServerSession.AuditType type;
		private String status;

		/**
		 * Leaves auditSessionId at 0 and type and status null.
		 */
		public UpdateDsAuditRequest() {
		}

		public UpdateDsAuditRequest(long auditSessionId, AcquisitionServerSession.AuditType type, String status) {
			this.auditSessionId = auditSessionId;
			this.type = type;
			this.status = status;
		}

		public long getAuditSessionId() {
			return auditSessionId;
		}

		public AcquisitionServerSession.AuditType getType() {
			return type;
		}

		public String getStatus() {
			return status;
		}
	}

	/**
	 * Wraps the arguments for adding data source test results.
	 */
	public static class AddDataSourceTestResultsRequest {
		private long testSequenceId;
		private List<DataSourceTestResult> testResults;

		public AddDataSourceTestResultsRequest() {
		}

		public AddDataSourceTestResultsRequest(long testSequenceId, List<DataSourceTestResult> testResults) {
			this.testSequenceId = testSequenceId;
			this.testResults = testResults;
		}

		public long getTestSequenceId() {
			return testSequenceId;
		}

		public List<DataSourceTestResult> getTestResults() {
			return testResults;
		}
	}
	
	/**
	 * Wraps the arguments for rekeying the data sources of an acquisition unit.
	 */
	@Getter
	@NoArgsConstructor
	public static class RekeyDatasourcesRequest {
		
		/**
		 * Leaves datasourceIdToAttributes null, so code reading this request must allow for a
		 * missing map.
		 */
		public RekeyDatasourcesRequest(long auId, byte[] encodedPublicKey) {
			this.auId = auId;
			this.encodedPublicKey = encodedPublicKey;
		}
		
		public RekeyDatasourcesRequest(long auId, byte[] encodedPublicKey, Map<Long, Map<String,DataSourceAttribute>> datasourceIdToAttributes) {
			this.auId = auId;
			this.encodedPublicKey = encodedPublicKey;
			this.datasourceIdToAttributes = datasourceIdToAttributes;
		}

		private long auId;
		private byte[] encodedPublicKey;
		/**
		 * Outer map is keyed by a Long and each inner map by a String.
		 */
		private Map<Long, Map<String,DataSourceAttribute>> datasourceIdToAttributes;
	}
	
	/**
	 * Writes AcquisitionUnitAttributeBusinessKey map keys as JSON strings.
	 */
	public static class CoreAcquisitionUnitAttributeBusinessKeySerializer extends JsonSerializer<AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey> {
	
		/**
		 * Fetched once when the serializer instance is created, not on each call to serialize.
		 */
		ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();

		@Override
		public void serialize(AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			// Uses the key's full JSON text as the property name, so the map's JSON object has
			// property names that are themselves escaped JSON documents.
			gen.writeFieldName(objectMapper.writeValueAsString(value));
		}
	}

	/**
	 * Reads AcquisitionUnitAttributeBusinessKey map keys from JSON strings.
	 */
	public static class CoreAcquisitionUnitAttributeBusinessKeyDeserializer extends KeyDeserializer {
		
		ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();

		@Override
		public AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey deserializeKey(String key, DeserializationContext ctxt) throws IOException {
			
			// Parses the property name as a JSON document; a name the serializer did not produce
			// makes readValue throw an IOException.
			return objectMapper.readValue(key, AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey.class);
		}
	}
	
	/**
	 * Fields are package-private and no accessors are generated, so values go in through the
	 * all-args constructor in declared order: auId, then datasources.
	 */
	@NoArgsConstructor
	@AllArgsConstructor
	public static class RestartDatasources {
		Long auId;
		Set<Long> datasources;
	}

	/**
	 * The all-args constructor takes dsIdAndPackage, isCommunity, newCommunity, newUsername,
	 * newPassword in that order.
	 */
	@NoArgsConstructor
	@AllArgsConstructor
	public static class BulkCredentialUpdate {
		Map<Long, Collection<String>> dsIdAndPackage;
		/**
		 * Boxed Boolean, so besides true or false it can also be null, which the empty constructor
		 * leaves it as.
		 */
		Boolean isCommunity;
		String newCommunity;
		String newUsername;
		String newPassword;
	}
}
