/*
 * Client-side HTTP proxy for the acquisition server session operations. Each public method turns
 * its arguments into query parameters or a JSON request body, sends them to a path under
 * EJB_URL_PREFIX, and decodes the reply into its return type. Every call builds a new request with
 * RmiHttpClient.builder() from the base URL and tenant held by RmiHttpFacade, plus the token
 * stored by setUserJWT, so that token is the only mutable state shared between calls. Scalar
 * arguments travel as string parameters, composite ones are packed into the nested request wrapper
 * classes, and generic results are decoded through a TypeReference. Two nested Jackson helpers
 * convert AcquisitionUnitAttributeBusinessKey values to and from JSON map keys.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnitAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAuditDetail;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTestResult;
import com.soltevo.oci.platform.http.RmiHttpClient;
import com.soltevo.oci.platform.http.RmiHttpFacade;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AcquisitionServerSessionEjbHttpClient extends RmiHttpFacade {
    /**
     * Each request path is this prefix followed by "/" and the operation name, for example the
     * prefix plus "/listen" for listen.
     */
    private static final String EJB_URL_PREFIX = "/acq_server/rest/ejb/AcquisitionServerSession";
    /**
     * Attached to every request through withUserJWT. It stays null until setUserJWT is called, and
     * whatever value was set last applies to all later calls made through this instance.
     */
    private String jwtAuthData = null;

    /**
     * Delegates with a null tenant id, so getTenantId() on instances built this way returns null.
     */
    @Deprecated()
    public AcquisitionServerSessionEjbHttpClient(String serverBaseURL) {
        this(serverBaseURL, null);
    }

    public AcquisitionServerSessionEjbHttpClient(String serverRemoteUrl, String tenantId) {
        super(serverRemoteUrl, tenantId);
    }

    /**
     * Replaces any earlier token and returns this, so it can be chained, as in new
     * AcquisitionServerSessionEjbHttpClient(url, tenant).setUserJWT(token). Passing null puts the
     * instance back into its initial state.
     */
    public AcquisitionServerSessionEjbHttpClient setUserJWT(String jwtAuthData) {
        this.jwtAuthData = jwtAuthData;
        return this;
    }

    /**
     * This is the only method that calls execute() without an exception class, and it declares no
     * checked exception. The Boolean reply is auto-unboxed, so a null reply would throw
     * NullPointerException.
     */
    public boolean isAcquisitionDeployed() {
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/isAcquisitionDeployed")
                .responseClass(Boolean.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute();
    }

    /**
     * Sends no parameters or body and sets no response class, so the call is made only for its
     * effect on the server.
     */
    public void notifyLicenseUpdate() throws AcquisitionServerException {
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/notifyLicenseUpdate")
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The five values are bundled into CloseDsAuditRequestWrapper and sent as the request body,
     * because a list of audit details cannot be carried as a flat string parameter.
     */
    public void closeDsAudit(long auditSessionId, AcquisitionServerSession.AuditType type, String status, List<DataSourceAuditDetail> messages, long crc) throws AcquisitionServerException {
        CloseDsAuditRequestWrapper requestWrapper = new CloseDsAuditRequestWrapper(auditSessionId, type, status, messages, crc);
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/closeDsAudit")
                .requestObject(requestWrapper)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The id is sent in decimal form, so 42 becomes "42". The Long reply is auto-unboxed to long,
     * so a null reply would throw NullPointerException.
     */
    public long createDsAudit(long dataSourceId, String packageName, String status) throws AcquisitionServerException {
        // Double-brace initialisation: an anonymous HashMap subclass whose instance initializer
        // adds the entries. This compiles only because the captured parameters are effectively
        // final, since they are never reassigned.
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("dataSourceId", String.valueOf(dataSourceId));
                put("packageName", packageName);
                put("status", status);
            }
        };
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/createDsAudit")
                .params(params)
                .responseClass(Long.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    public List<DataSourceAudit> getClosedAuditHistoryById(long dataSourceId) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("dataSourceId", String.valueOf(dataSourceId));
            }
        };
        // The anonymous TypeReference keeps the full generic type, so Jackson builds
        // DataSourceAudit elements rather than plain maps.
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/getClosedAuditHistoryById")
                .params(params)
                .responseType(new TypeReference<List<DataSourceAudit>>() {
                })
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * Takes the same first three values as closeDsAudit but no detail list or crc. They are still
     * sent as a wrapper body, not as parameters.
     */
    public void updateDsAudit(long auditSessionId, AcquisitionServerSession.AuditType type, String status) throws AcquisitionServerException {
        UpdateDsAuditRequestWrapper requestWrapper = new UpdateDsAuditRequestWrapper(auditSessionId, type, status);
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/updateDsAudit")
                .requestObject(requestWrapper)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * Identified by data source id, unlike updateDsAudit and closeDsAudit, which use the audit
     * session id returned by createDsAudit.
     */
    public void cancelDsAudit(long dataSourceId) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("dataSourceId", String.valueOf(dataSourceId));
            }
        };
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/cancelDsAudit")
                .params(params)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * Looks up a unit by name. getAcquisitionUnitByUuid below performs the same decode into
     * AcquisitionUnit but looks the unit up by uuid.
     */
    public AcquisitionUnit getAcquisitionUnit(String acquisitionUnitName) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("acquisitionUnitName", acquisitionUnitName);
            }
        };
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/getAcquisitionUnit")
                .params(params)
                .responseClass(AcquisitionUnit.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    public AcquisitionUnit getAcquisitionUnitByUuid(String uuid) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("uuid", uuid);
            }
        };
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/getAcquisitionUnitByUuid")
                .params(params)
                .responseClass(AcquisitionUnit.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The whole unit is serialized as the JSON body. The value returned is a new object
     * deserialized from the reply, not the argument instance.
     */
    public AcquisitionUnit register(AcquisitionUnit acquisitionUnit) throws AcquisitionServerException {
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/register")
                .requestObject(acquisitionUnit)
                .responseClass(AcquisitionUnit.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * renewLease, reportAcquisitionUnitAudit and unregister all identify the unit by the decimal
     * acquisitionUnitId parameter and differ only in path and extra parameters.
     */
    public void renewLease(long acquisitionUnitId) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("acquisitionUnitId", String.valueOf(acquisitionUnitId));
            }
        };
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/renewLease")
                .params(params)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The status string is sent exactly as given, next to the unit id.
     */
    public void reportAcquisitionUnitAudit(long acquisitionUnitId, String status) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("acquisitionUnitId", String.valueOf(acquisitionUnitId));
                put("status", status);
            }
        };
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/reportAcquisitionUnitAudit")
                .params(params)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    public void unregister(long acquisitionUnitId) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("acquisitionUnitId", String.valueOf(acquisitionUnitId));
            }
        };
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/unregister")
                .params(params)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    public String getLoadedMetaDataVersion() throws AcquisitionServerException {
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/getLoadedMetaDataVersion")
                .responseClass(String.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The Long reply is auto-unboxed, so a null reply would throw NullPointerException. The value
     * is passed through unchanged.
     */
    public long getServerTime() throws AcquisitionServerException {
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/getServerTime")
                .responseClass(Long.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The reply body is decoded into a Properties object and returned.
     */
    public Properties listen(long acquisitionUnitId) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("acquisitionUnitId", String.valueOf(acquisitionUnitId));
            }
        };
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/listen")
                .params(params)
                .responseClass(Properties.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * Sends the same two parameters as reportStandbyForPackage. Only the path differs.
     */
    public void stopReportingAuditForPackage(long dataSourceId, String packageName) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("dataSourceId", String.valueOf(dataSourceId));
                put("packageName", packageName);
            }
        };
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/stopReportingAuditForPackage")
                .params(params)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    public void reportStandbyForPackage(long dataSourceId, String packageName) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("dataSourceId", String.valueOf(dataSourceId));
                put("packageName", packageName);
            }
        };
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/reportStandbyForPackage")
                .params(params)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The TypeReference makes Jackson decode each element as a DataSource.
     */
    public List<DataSource> getDataSourcesToRun(long acquisitionUnitId) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("acquisitionUnitId", String.valueOf(acquisitionUnitId));
            }
        };
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/getDataSourcesToRun")
                .params(params)
                .responseType(new TypeReference<List<DataSource>>() {
                })
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * String.valueOf renders the flag as "true" or "false".
     */
    public void updateIsActive(long dataSourceId, boolean isActive) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("dataSourceId", String.valueOf(dataSourceId));
                put("isActive", String.valueOf(isActive));
            }
        };
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/updateIsActive")
                .params(params)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    public DataSource getTestDataSource(long testSequenceId) throws AcquisitionServerException {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("testSequenceId", String.valueOf(testSequenceId));
            }
        };
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/getTestDataSource")
                .params(params)
                .responseClass(DataSource.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * The result list cannot be sent as a flat parameter, so it goes into the request body
     * together with the sequence id.
     */
    public void addDataSourceTestResults(long testSequenceId, List<DataSourceTestResult> testResults) throws AcquisitionServerException {
        AddDataSourceTestResultsRequestWrapper requestWrapper = new AddDataSourceTestResultsRequestWrapper(testSequenceId, testResults);
        RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/addDataSourceTestResults")
                .requestObject(requestWrapper)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * Uses the two-argument wrapper, so datasourceIdToAttributes is serialized as null. The result
     * has the same type as the map that the three-argument overload sends. JSON object keys are
     * strings, so the TypeReference turns a key such as "17" back into 17L.
     */
    public Map<Long, Map<String, DataSourceAttribute>> rekeyDatasources(long auId, byte[] encodedPublicKey) throws AcquisitionServerException {
        RekeyDatasourcesRequestWrapper requestWrapper = new RekeyDatasourcesRequestWrapper(auId, encodedPublicKey);
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/rekeyDatasources")
                .requestObject(requestWrapper)
                .responseType(new TypeReference<Map<Long, Map<String, DataSourceAttribute>>>() {
                })
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * Posts to "/rekeyDatasourcesAction" rather than "/rekeyDatasources", with the attribute map
     * filled in. The Boolean reply is auto-unboxed, so a null reply would throw
     * NullPointerException.
     */
    public boolean rekeyDatasources(long auId, byte[] encodedPublicKey, Map<Long, Map<String, DataSourceAttribute>> datasourceIdToAttributes) throws AcquisitionServerException {
        RekeyDatasourcesRequestWrapper requestWrapper = new RekeyDatasourcesRequestWrapper(auId, encodedPublicKey, datasourceIdToAttributes);
        return RmiHttpClient.builder()
                .serverBaseURL(getServerBaseURL())
                .tenantId(getTenantId())
                .path(EJB_URL_PREFIX + "/rekeyDatasourcesAction")
                .requestObject(requestWrapper)
                .responseClass(Boolean.class)
                .withUserJWT(this.jwtAuthData)
                .build()
                .execute(AcquisitionServerException.class);
    }

    /**
     * writeFieldName is valid only where the generator expects a field name, so this serializer
     * works only as a map key serializer, not for ordinary values.
     */
    public static class AcquisitionUnitAttributeBusinessKeySerializer extends JsonSerializer<AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey> {
        /**
         * Fetched once, when each serializer instance is constructed, and reused for every key it
         * writes.
         */
        ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();

        @Override
        public void serialize(
                AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey value,
                JsonGenerator gen,
                SerializerProvider serializers) throws IOException {
            // The key is rendered as a complete JSON document string, and that string becomes the
            // field name, with its inner quotes escaped in the output.
            gen.writeFieldName(objectMapper.writeValueAsString(value));
        }
    }

    /**
     * The inverse of the serializer above: it parses the JSON text carried in a field name back
     * into a key object. A round trip works only if both mappers agree on the key's JSON form.
     */
    public static class AcquisitionUnitAttributeBusinessKeyDeserializer extends KeyDeserializer {
        ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();

        @Override
        public AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey deserializeKey(String key, DeserializationContext ctxt)
                throws IOException {
            return objectMapper.readValue(key, AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey.class);
        }
    }


    /**
     * The getters define the JSON properties auditSessionId, type and status. The no-argument
     * constructor allows reflective creation and leaves the fields at 0 and null.
     */
    public static class UpdateDsAuditRequestWrapper {
        private long auditSessionId;
        private AcquisitionServerSession.AuditType type;
        private String status;

        public UpdateDsAuditRequestWrapper() {
        }

        public UpdateDsAuditRequestWrapper(long auditSessionId, AcquisitionServerSession.AuditType type, String status) {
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

    public static class CloseDsAuditRequestWrapper {
        private long auditSessionId;
        private AcquisitionServerSession.AuditType type;
        private String status;
        /**
         * Stored by reference, not copied, so the wrapper sees the caller's list as it is when it
         * is serialized.
         */
        private List<DataSourceAuditDetail> messages;
        private long crc;

        public CloseDsAuditRequestWrapper() {
        }

        public CloseDsAuditRequestWrapper(long auditSessionId, AcquisitionServerSession.AuditType type, String status,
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
     * Carries a sequence id and its result list as a single body, since both cannot travel as flat
     * parameters.
     */
    public static class AddDataSourceTestResultsRequestWrapper {
        private long testSequenceId;
        private List<DataSourceTestResult> testResults;

        public AddDataSourceTestResultsRequestWrapper() {
        }

        public AddDataSourceTestResultsRequestWrapper(long testSequenceId, List<DataSourceTestResult> testResults) {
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
     * The two-argument constructor serves the map-returning rekey call. The three-argument one
     * also carries the attribute map back for the boolean rekey call.
     */
    public static class RekeyDatasourcesRequestWrapper {
        private long auId;
        /**
         * By default, Jackson writes byte arrays as Base64 text.
         */
        private byte[] encodedPublicKey;
        private Map<Long, Map<String, DataSourceAttribute>> datasourceIdToAttributes;

        public RekeyDatasourcesRequestWrapper() {
        }

        /**
         * Leaves datasourceIdToAttributes null, so getDatasourceIdToAttributes returns null for
         * wrappers built this way.
         */
        public RekeyDatasourcesRequestWrapper(long auId, byte[] encodedPublicKey) {
            this.auId = auId;
            this.encodedPublicKey = encodedPublicKey;
        }

        public RekeyDatasourcesRequestWrapper(long auId, byte[] encodedPublicKey,
                Map<Long, Map<String, DataSourceAttribute>> datasourceIdToAttributes) {
            this.auId = auId;
            this.encodedPublicKey = encodedPublicKey;
            this.datasourceIdToAttributes = datasourceIdToAttributes;
        }

        public long getAuId() {
            return auId;
        }

        public byte[] getEncodedPublicKey() {
            return encodedPublicKey;
        }

        public Map<Long, Map<String, DataSourceAttribute>> getDatasourceIdToAttributes() {
            return datasourceIdToAttributes;
        }
    }
}
