/*
 * Maps a row of au_last_reported that records, for an acquisition unit given by its numeric id,
 * the last time it reported. auId is a plain column rather than a JPA relation, so nothing here
 * links or cascades to AcquisitionUnit. The row has its own generated id with no accessor, and
 * both values default to zero with the no-argument constructor.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * class representing an AcquisitionUnit's lastReportedTime
 **/
@Entity
@Table(name = "au_last_reported")
public class AcquisitionUnitLastReported implements Serializable {

	@Transient
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "au_id", nullable = false)
	private long auId;

	@Column(name = "lastreportedtime", nullable = false)
	private long lastReportedTime;

	public AcquisitionUnitLastReported() {

	}

	public AcquisitionUnitLastReported(long auId, long lastReportedTime) {
		this.auId = auId;
		this.lastReportedTime = lastReportedTime;
	}

	public long getAuId() {
		return auId;
	}

	public void setAuId(long auId) {
		this.auId = auId;
	}

	public long getLastReportedTime() {
		return lastReportedTime;
	}

	public void setLastReportedTime(long lastReportedTime) {
		this.lastReportedTime = lastReportedTime;
	}

}
