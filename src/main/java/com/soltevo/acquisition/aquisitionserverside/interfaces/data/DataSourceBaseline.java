/*
 * JPA entity for one ds_baseline row, tying a data source id to a required Patch and owning a list
 * of detail rows that cascade with it. addBaselineDetail sets the detail's back-reference before
 * adding it, because the detail side owns the link.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ds_baseline")
public class DataSourceBaseline implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Required parent, kept out of JSON output.
	 */
	@ManyToOne
	@JoinColumn(name = "patch_id", nullable = false)
	@JsonIgnore
	private Patch patch;

	@Column(name = "ds_id", nullable = false)
	private long dsId;

	/**
	 * Owned by the detail's dataSourceBaseline field; cascade ALL makes persist and remove of the
	 * baseline apply to its details.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "dataSourceBaseline")
	private List<DataSourceBaselineDetails> details = new ArrayList<DataSourceBaselineDetails>();

	public DataSourceBaseline() {
		// nothing
	}

	public DataSourceBaseline(long dsId) {
		this.dsId = dsId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Patch getPatch() {
		return patch;
	}

	public void setPatch(Patch patch) {
		this.patch = patch;
	}

	public long getDsId() {
		return dsId;
	}

	public void setDsId(long dsId) {
		this.dsId = dsId;
	}

	/**
	 * Returns the live list; adding to it directly skips the back-reference that addBaselineDetail
	 * sets.
	 */
	public List<DataSourceBaselineDetails> getDetails() {
		return details;
	}

	public void addBaselineDetail(DataSourceBaselineDetails detail) {
		// Sets the owning side first so the detail is linked to this baseline once it is
		// persisted.
		detail.setDataSourceBaseline(this);
		details.add(detail);
	}
}
