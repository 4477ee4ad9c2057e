/*
 * Serializable record of one package's audit outcome. It holds the success or error status, an
 * error status CRC and the audit end time, plus a link back to its owning DataSourceBaseline that
 * is kept out of JSON.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class DataSourceBaselineDetails implements Serializable {
    /**
     * Fixed version for Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    private DataSourceAudit.Package packageName;
    private Status status;
    private long errorStatusCRC;
    private long auditEndTime;
    /**
     * Jackson ignores this link when both writing and reading, so deserialized instances have it
     * null until setDataSourceBaseline is called.
     */
    @JsonIgnore
    private DataSourceBaseline dataSourceBaseline;

    /**
     * Leaves id at 0 and the baseline link null; callers set those separately.
     */
    public DataSourceBaselineDetails(DataSourceAudit.Package packageName, Status status, long errorStatusCRC, long auditEndTime) {

        this.packageName = packageName;
        this.status = status;
        this.errorStatusCRC = errorStatusCRC;
        this.auditEndTime = auditEndTime;
    }
    /**
     * No-argument form lets Jackson build the object, then fill it through setters.
     */
    public DataSourceBaselineDetails() {

    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DataSourceAudit.Package getPackageName() {
        return packageName;
    }

    public void setPackageName(DataSourceAudit.Package packageName) {
        this.packageName = packageName;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getErrorStatusCRC() {
        return errorStatusCRC;
    }

    public void setErrorStatusCRC(long errorStatusCRC) {
        this.errorStatusCRC = errorStatusCRC;
    }

    public DataSourceBaseline getDataSourceBaseline() {
        return dataSourceBaseline;
    }

    public void setDataSourceBaseline(DataSourceBaseline dataSourceBaseline) {
        this.dataSourceBaseline = dataSourceBaseline;
    }

    public long getAuditEndTime() {
        return auditEndTime;
    }

    public void setAuditEndTime(long auditEndTime) {
        this.auditEndTime = auditEndTime;
    }

    public enum Status {
        SUCCESS,
        ERROR
    }
}
