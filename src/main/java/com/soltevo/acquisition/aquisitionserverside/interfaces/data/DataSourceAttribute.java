/*
 * Maps one row of ds_attrs: a required name, an optional value and the data source it belongs to.
 * The owner attaches the data source through setDataSource, and JSON leaves that link out, so
 * writing a data source does not loop back through its attributes.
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
 * A configuration value of a data source. Equality is identity: DataSource hashes its attribute
 * set, so an attribute's hash must not reach back to its data source.
 */
@Entity
@Table(name = "ds_attrs")
public class DataSourceAttribute implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "value", nullable = true)
	private String value;

	/**
	 * The join column is non-null, so setDataSource must be called before the attribute is
	 * persisted; a copy read from JSON comes back with no data source.
	 */
	@ManyToOne
	@JoinColumn(name = "ds_id", nullable = false)
	@JsonIgnore
	private DataSource dataSource;

	public DataSourceAttribute() {
	}

	public DataSourceAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
