/*
 * Maps one row of ds_audit_detail: a message and the audit it belongs to. A detail built from a
 * message alone, as the example passes to closeDsAudit, has no audit until setAudit is called, and
 * the non-null join column needs one before persisting.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * One message of a data source audit. The audit link owns the relation and is left out of JSON.
 */
@Entity
@Table(name = "ds_audit_detail")
public class DataSourceAuditDetail implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * The column rejects null, so a detail must be given a message before it is stored.
	 */
	@Column(name = "message", nullable = false)
	private String message;

	@ManyToOne
	@JoinColumn(name = "audit_id", nullable = false)
	@JsonIgnore
	private DataSourceAudit audit;

	public DataSourceAuditDetail() {
	}

	public DataSourceAuditDetail(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setAudit(DataSourceAudit audit) {
		this.audit = audit;
	}
}
