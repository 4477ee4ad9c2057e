/*
 * Remote EJB contract of the acquisition server. For acquisition units it covers registration,
 * lookup by name, uuid or id, lease renewal, fetching the data sources to run, and audit
 * reporting. Other operations deploy metadata, trigger crawls and acquisitions, run data source
 * tests, update credentials and rekey stored attributes. Audits follow an order: createDsAudit
 * returns an audit id, which updateDsAudit, closeDsAudit or cancelDsAudit then take. Tests
 * likewise link getTestDataSource and addDataSourceTestResults through ids.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAuditDetail;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTestResult;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.Remote;

@Remote
public interface AcquisitionServerSession {

    /**
     * Operation on the acquisition unit.
     */
    enum Command {update, force, crawl, remove, licensingChange, test, restartAU, regenerateCertificate}

    /**
     * Type of DS Audit.
     */
    public enum AuditType {
        /**
         * Status recorded on a data source audit; closeDsAudit and updateDsAudit each take one of
         * these values.
         */
        START, ACQUIRING, STANDBY, SUCCESS, ERROR, WARNING, DISABLED
    }

    /**
     * Portable global JNDI name of the bean's remote view; remote clients look the bean up by this
     * string, so it must match the deployed module and bean names.
     */
    public static final String JNDI_NAME =
            "java:global/acq_server/AcquisitionServerSessionBean!com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession";

    public void deploy(boolean deployWhenConfigured) throws AcquisitionServerException;

    public Map<Long, DataSourceType> redeploy() throws AcquisitionServerException;

    public void deployFromDir(String filePath) throws AcquisitionServerException;

    public boolean isAcquisitionDeployed();

    public AcquisitionUnit getAcquisitionUnit(String acquisitionUnitName) throws AcquisitionServerException;

    public AcquisitionUnit getAcquisitionUnitByUuid(String auUuid) throws AcquisitionServerException;

    public AcquisitionUnit register(AcquisitionUnit acquisitionUnit) throws AcquisitionServerException;

    /**
     * Removes the AU by its name.
     */
    public void removeAcquisitionUnitByName(String acquisitionUnitName) throws AcquisitionServerException ;

    public void unregister(long id) throws AcquisitionServerException;

    public void renewLease(long id) throws AcquisitionServerException;

    public void reportAcquisitionUnitAudit(long acquisitionUnitId, String auditMessage)
        throws AcquisitionServerException;

    public List<DataSource> getDataSourcesToRun(long acquisitionUnitId) throws AcquisitionServerException;

    public void updateIsActive(long dataSourceId, boolean isActive) throws AcquisitionServerException;

    /**
     * Opens an audit for a data source and package with a status string and returns a long, the
     * audit id that the update, close and cancel calls below take.
     */
    public long createDsAudit(long dsId, String packageName, String status) throws AcquisitionServerException;

    /**
     * Ends the audit with a final AuditType, a message, detail rows and a crc value; cancelDsAudit
     * is the alternative when acquisition never started.
     */
    public void closeDsAudit(long auditId, AuditType auditType, String auditMessage, List<DataSourceAuditDetail> auditDetail,
                             long crc) throws AcquisitionServerException;

    /**
     * Cancels data source audit prior to acquisition start.
     */
    public void cancelDsAudit(long auditId) throws AcquisitionServerException;

    public void updateDsAudit(long auditId, AuditType auditType, String auditMessage) throws AcquisitionServerException;

    /**
     * Writes a complete audit in one call, taking start, end and duration as separate longs rather
     * than deriving one from the others.
     */
    public void createDsAuditDemo(long dataSourceId, String dataSourceName, String vendorName, AuditType auditType,
                             List<DataSourceAuditDetail> auditDetail, long startTime, long endTime, long duration)
        throws AcquisitionServerException;

    /**
     * Three clearing variants follow: two by data source id and one for a unit given by its uuid
     * string rather than its numeric id; none of them declares a checked exception.
     */
    public void clearDsAudit(long dataSourceId);

    public void clearDsAuditUpdateDs(long dataSourceId);

    public void clearDsAuditForAu(String acquisitionUnitUuid);

    /**
     * History comes in three forms for one data source: the plain list, ascending order, and
     * closed audits only.
     */
    public List<DataSourceAudit> getAuditHistory(long dataSourceId) throws AcquisitionServerException;

    public List<DataSourceAudit> getAuditHistoryAscending(long dataSourceId) throws AcquisitionServerException;

    public List<DataSourceAudit> getClosedAuditHistoryById(long dataSourceId) throws AcquisitionServerException;

    public void purgeDataSourceAudits(int maxAge) throws AcquisitionServerException;

    public List<DataSourceAuditDetail> getAuditDetails(long auditDetailId) throws AcquisitionServerException;

    public void reportStandbyForPackage(long dataSourceId, String packageName)
            throws AcquisitionServerException;

    public void stopReportingAuditForPackage(long dataSourceId, String packageName)
            throws AcquisitionServerException;

    public void notifyDsRemoval(long acquisitionUnitId, String packageName) throws AcquisitionServerException;

    public void notifyLicensingUpdate() throws AcquisitionServerException;

    public void forceCrawl(long dsId, String dsName) throws AcquisitionServerException;

    public void forceAcquisition(long dsId, String dsName) throws AcquisitionServerException;

    public Properties listen(long auId) throws AcquisitionServerException;

    /**
     * Fetches a data source for testing by its id; addDataSourceTestResults stores results against
     * a data source test id, the same kind of id that testDataSource takes.
     */
    public DataSource getTestDataSource(long dsId) throws AcquisitionServerException;

    public void addDataSourceTestResults(long dataSourceTestId, List<DataSourceTestResult> testResults)
            throws AcquisitionServerException;

    /**
     * @param dsCredentials The list of credential IDs for each data source
     * @param failBack Restore authentication
     * @param login new login if any
     * @param password new password if any
     * @param project new project if any
     * @return operation result
     */
    public int bulkCredentialUpdate(Map<Long, Collection<String>> dsCredentials, Boolean failBack, String login,
                                    String password, String project) throws AcquisitionServerException;

    /**
     * Called when a DS attribute has changed.
     * @param id the datasource id
     */
    public void notifyDsConfigurationChange(long id) throws AcquisitionServerException;

    /**
     * Same lookup as the name and uuid variants above, here by numeric id; the local view
     * redeclares it.
     */
    public AcquisitionUnit getAcquisitionUnitById(long acquisitionUnitId) throws AcquisitionServerException;

    /**
     * @param dataSource the datasource
     * @param dataSourceTestId the Ds id
     * @return the test results
     */
    public List<DataSourceTestResult> testDataSource(DataSource dataSource, long dataSourceTestId) throws AcquisitionServerException;

    public void restartAcquisitionUnit(long acquisitionUnitId) throws AcquisitionServerException;

    public void regenerateAcquisitionUnitCertificate(long acquisitionUnitId, String pwResetUrl) throws AcquisitionServerException;

    /**
     * Resets the acquisition.
     */
    public void resetAcquisition();

    /**
     * Restart datasources after config change.
     * @param dsId the datasource
     */
    public void restartDatasources(Long dsId, Set<Long> groupDatasourceIds) throws AcquisitionServerException;

    public void reloadMetaData() throws AcquisitionServerException;

    public String getLoadedMetaDataVersion() throws AcquisitionServerException;

    public void resumeDataSource(long dsId) throws  AcquisitionServerException;

    /**
     * Rekeying has two overloads. This one takes the unit id and a JWK as bytes and returns
     * attributes keyed by a Long and then by attribute name. The other takes the same unit id and
     * key plus a map of exactly that shape, and reports the outcome as a boolean.
     */
    public Map<Long, Map<String, DataSourceAttribute>> rekeyDatasources(long acquisitionUnitId,
                                                                        byte[] jwk) throws AcquisitionServerException;

    public boolean rekeyDatasources(long acquisitionUnitId,
                                    byte[] jwk,
                                    Map<Long, Map<String, DataSourceAttribute>> ciphers) throws AcquisitionServerException;

    public void updateHostsPassword(String password) throws AcquisitionServerException;

    /**
     * Returns the server time.
     * @return server time
     */
    public long getServerTime() throws AcquisitionServerException;
}
