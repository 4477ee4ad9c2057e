/*
 * JPA entity for one row of ds_audit, recording one run of a data source's acquisition: its
 * package, free-text status, Type, start and end times, a count and an error CRC, plus child
 * detail rows. An audit counts as open while endTime holds the END_DATE sentinel; isOpen and the
 * named queries both test that same value. The status helpers read the status text by exact match,
 * prefix or substring. Detail rows are owned through the detail's audit field and cascade with the
 * audit; add and remove keep both sides in step, and getDetails exposes only a read-only view.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * These queries treat an endTime equal to END_DATE as an open audit. purgeDataSourceAudits
 * leaves open audits alone as long as its cutoff stays below END_DATE.
 */
@NamedQueries(value = {
		@NamedQuery(name = "purgeDataSourceAudits", query = "DELETE FROM DataSourceAudit a WHERE a.endTime<:endtime"),
		@NamedQuery(name = "findDataSourceAuditsByDSId", query = "SELECT audit FROM DataSourceAudit audit WHERE audit.dsId=:dsId ORDER BY audit.startTime DESC"),
		@NamedQuery(name = "findDataSourceAuditsByDSIdAscending", query = "SELECT audit FROM DataSourceAudit audit WHERE audit.dsId=:dsId ORDER BY audit.startTime ASC"),
		@NamedQuery(name = "findClosedDataSourceAuditsByDSId", query = "SELECT audit FROM DataSourceAudit audit WHERE audit.dsId=:dsId AND audit.endTime<>" + DataSourceAudit.END_DATE + " ORDER BY audit.startTime DESC"),
		@NamedQuery(name = "purgeOpenDataSourceAuditsByAuId", query = "DELETE FROM DataSourceAudit a WHERE a.dsId in (SELECT ds.id FROM DataSource ds WHERE ds.auId=:auId) AND a.endTime="+ DataSourceAudit.END_DATE) })
@Entity
@Table(name = "ds_audit")
public class DataSourceAudit implements Serializable {

	// Sentinel end time for an audit still in progress; isOpen compares against it and two named
	// queries splice it into their JPQL as a literal, so changing it changes which stored rows
	// count as open.
	public final static long END_DATE = 5000000000000L; // in 2128

	@Transient
	private static final long serialVersionUID = 1L;

	// Generated by the database on insert, so a new audit reads id 0 until it has been persisted
	// and flushed.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "package", nullable = false)
	private String packageName;

	@Column(name = "status", nullable = false)
	private String status;

	@Column(name = "type", nullable = false)
	@Enumerated(EnumType.STRING)
	private Type type;

	@Column(name = "ds_id", nullable = false)
	private long dsId;

	// startTime is the sort key for the findDataSourceAuditsByDSId queries, newest first or oldest
	// first.
	@Column(name = "starttime", nullable = false)
	private long startTime;

	@Column(name = "endtime", nullable = false)
	private long endTime;

	@Column(name = "numberOfTimes", nullable = false)
	private int numberOfTimes;
	
	@Column(name = "errorstatuscrc", nullable = false)
	private long errorStatusCRC;

	// Kept out of JSON output; cascade ALL makes persist, merge and remove on the audit apply to
	// its detail rows too.
	@JsonIgnore
	@OneToMany(mappedBy = "audit", cascade = { CascadeType.ALL })
	private Collection<DataSourceAuditDetail> details = new ArrayList<DataSourceAuditDetail>();

	// Optimistic lock counter: the provider bumps it on each update and rejects an update made
	// from a stale copy.
	@Version
	@Column(name = "version")
	private long version;

	public DataSourceAudit() {
	}

	// id and version are left for the provider; pass END_DATE as endTime to create an audit that
	// isOpen reports as open.
	public DataSourceAudit(String packageName, String status, Type type, long dsId, long startTime, long endTime,
			int numberOfTimes,long errorStatusCRC) {
		this.packageName = packageName;
		this.status = status;
		this.type = type;
		this.dsId = dsId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.numberOfTimes = numberOfTimes;
		this.errorStatusCRC = errorStatusCRC;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public long getDsId() {
		return dsId;
	}

	public void setDsId(long dsId) {
		this.dsId = dsId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getNumberOfTimes() {
		return numberOfTimes;
	}

	public void setNumberOfTimes(int numberOfTimes) {
		this.numberOfTimes = numberOfTimes;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
	
	

	public long getErrorStatusCRC() {
		return errorStatusCRC;
	}

	public void setErrorStatusCRC(long errorStatusCRC) {
		this.errorStatusCRC = errorStatusCRC;
	}

	// Open only while endTime equals the sentinel exactly; any other value, including 0, counts as
	// closed.
	public boolean isOpen() {
		return endTime == END_DATE;
	}

	// Exact, case-sensitive match; a null status gives false.
	public boolean isDisabled() {
		return "Disabled".equals(status);
	}

	// Prefix match, so any status text that begins with either word counts as running; null gives
	// false.
	public boolean isRunning() {
		return status != null && (status.startsWith("Acquiring") || status.startsWith("Sent"));
	}

	public boolean isStandby() {
		return "Stand-by".equals(status);
	}

	public boolean isSuccess() {
		return "Success".equals(status);
	}
	
	
	
	/**
	 * Determines whether the status marks this task as Stopped reporting device
	 */
	public boolean isStoppedReportingDeviceStatus() {
		// Substring match anywhere in the status, null-safe.
		return status != null && status.contains("Stopped reporting device");
	}

	public enum Package {
		Inventory, Performance
	}

	public enum Type {
		START, ACQUIRING, STANDBY, SUCCESS, ERROR, WARNING, DISABLED
	}

	public Collection<DataSourceAuditDetail> getDetails() {
		// Read-only view over the live list: later adds show through it, but changes must go
		// through the add and remove methods below.
		return Collections.unmodifiableCollection(details);
	}

	public void addAcquisitionAuditMessage(DataSourceAuditDetail msg) {
		// The back-reference is set first because mappedBy="audit" makes the detail's audit field
		// the owning side; without it the detail would not be linked to this audit.
		msg.setAudit(this);
		details.add(msg);
	}

	public void removeAcquisitionAuditMessage(DataSourceAuditDetail msg) {
		// Clears the owning side as well, so the detail is no longer linked to this audit once the
		// change is flushed.
		msg.setAudit(null);
		details.remove(msg);
	}

}
