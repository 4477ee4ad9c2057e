/*
 * Exception that records two sets of data source type ids, those of an existing patch and the new
 * ones, which did not match. It uses a fixed message and exposes the sets through getters.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.util.HashSet;
import java.util.Set;

public class DataSourceTypesNotMatchException extends AcquisitionServerException {
    private static final long serialVersionUID = 1L;

    private final Set<Long> existingDataSourceTypeIds;
    private final Set<Long> newDataSourceTypeIds;

    /**
     * Starts both sets empty rather than null, so the getters return empty sets when this
     * constructor is used.
     */
    public DataSourceTypesNotMatchException() {
        existingDataSourceTypeIds = new HashSet<Long>();
        newDataSourceTypeIds = new HashSet<Long>();
    }

    /**
     * Keeps the given sets as they are, with no copy or null check, so later changes by the caller
     * show through the getters.
     */
    public DataSourceTypesNotMatchException(Set<Long> existingDataSourceTypeIds, Set<Long> newDataSourceTypeIds) {
        super("Data source types not matching those from existing patch");
        this.existingDataSourceTypeIds = existingDataSourceTypeIds;
        this.newDataSourceTypeIds = newDataSourceTypeIds;
    }

    public Set<Long> getExistingDataSourceTypeIds() {
        return existingDataSourceTypeIds;
    }

    public Set<Long> getNewDataSourceTypeIds() {
        return newDataSourceTypeIds;
    }
}
