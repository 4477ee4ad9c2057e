/*
 * Local EJB view of the acquisition server session: it inherits every remote operation and adds a
 * notification that a group of data sources, given by their ids, changed configuration. Local
 * calls pass arguments by reference rather than by copy, so callers inside the container share the
 * objects they pass. The overrides repeat the remote signatures unchanged and expose the same
 * operations under this view.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.local;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTestResult;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface AcquisitionServerSessionLocal extends AcquisitionServerSession {

    /**
     * Called when a group of DS attributes has changed.
     * @param dsIds list of ids
     */
    public void notifyBulkDsConfigurationChange(Set<Long> dsIds) throws AcquisitionServerException;

    /**
     * @param dataSource the datasource
     * @param dataSourceTestId the Ds id
     * @return the test results
     */
    @Override
    public List<DataSourceTestResult> testDataSource(DataSource dataSource, long dataSourceTestId) throws AcquisitionServerException;

    @Override
    public void restartAcquisitionUnit(long acquisitionUnitId) throws AcquisitionServerException;

    @Override
    public void regenerateAcquisitionUnitCertificate(long acquisitionUnitId, String pwResetUrl) throws AcquisitionServerException;

    @Override
    public AcquisitionUnit getAcquisitionUnitById(long acquisitionUnitId) throws AcquisitionServerException;

    @Override
    public void purgeDataSourceAudits(int maxAge) throws AcquisitionServerException;

    @Override
    public void resumeDataSource(long dsId) throws AcquisitionServerException;
}
