/*
 * Maps ds_type by an id with no generated value, so setId must be called before the row is
 * persisted.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A data source type row. Vendor models and type attributes reference it by its id.
 */
@Entity
@Table(name = "ds_type")
public class DataSourceType implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;

	@Id
	private long id;

	public void setId(long id) {
		this.id = id;
	}
}
