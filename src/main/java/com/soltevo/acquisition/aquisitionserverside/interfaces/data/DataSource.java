/*
 * Maps one data source to a row of the ds table: the acquisition unit it belongs to (by numeric id
 * only), its name, type, vendor model, status texts, timing values and a set of attributes owned
 * with cascade and orphan removal. The vendor model is loaded lazily, and the vendor, model,
 * vendor-model-id and type-id getters read through it. isPostponed and getAttributesAsProperties
 * derive state from these fields. equals and hashCode compare every persisted field, including id
 * and the attribute set, so equality is by full value rather than by row identity.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ds")
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id", scope = DataSource.class)
public class DataSource implements Serializable {

	@Transient
	private static final long serialVersionUID = 1L;

	/**
	 * Marker resume time meaning not postponed; isPostponed never treats it as a future time.
	 */
	@Transient
	public static final long DEFAULT_RESUME_TIME = -1L;

	/**
	 * Stored by constant name, so a renamed constant no longer reads back from existing rows.
	 */
	public enum Type {
		// TODO: Make constants values explicit (and thus diff safe)
		REGULAR,
		ETHERNET,
		ONTAP,
		CLOUD_AGENT
	}
	
	public enum DSStatus {
		// TODO: Make constants values explicit (and thus diff safe)
		Stopped,
		Running
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	/**
	 * Holds the acquisition unit's id as a bare value; no relation to the unit is mapped here.
	 */
	@Column(name = "au_id", nullable = false)
	private long auId;
	@Column(name = "name", nullable = false)
	private String name;
	@Column(name = "type", nullable = false)
	@Enumerated(EnumType.STRING)
	private Type type;
	/**
	 * Joined on two columns that reference the ds_type_id and id columns of
	 * DataSourceTypeVendorModel; lazy, so the target is fetched on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ 
			@JoinColumn(name = "ds_type_id", referencedColumnName = "ds_type_id", nullable = false),	
			@JoinColumn(name = "vendor_model_id", referencedColumnName = "id", nullable = false)})
	private DataSourceTypeVendorModel vendorModel;
	@Column(name = "status", nullable = false)
	private String status;
	@Column(name = "statusext", nullable = false)
	private String statusExt;
	@Column(name = "time", nullable = false)
	private long time;
	@Column(name = "resume_time", nullable = false)
	private long resumeTime;
	@Column(name = "manual", nullable = true)
	private int manual;
	@Column(name = "active", nullable = true)
	private boolean active;
	@Column(name = "last_acquired", nullable = false)
	private long lastAcquired;
	@Column(name = "last_poll", nullable = false)
	private long lastPoll;
	/**
	 * Owned by the attributes through their dataSource field, so that side is what JPA writes for
	 * the link.
	 */
	@OneToMany(mappedBy = "dataSource", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<DataSourceAttribute> attributes = new HashSet<DataSourceAttribute>();

	public DataSource() {
	}

	/**
	 * Defaults the type to REGULAR; lastAcquired and lastPoll are left at zero.
	 */
	public DataSource(long auId, String name, DataSourceTypeVendorModel vendorModel, String status,
			String statusExt, long time, long resumeTime, int manual, boolean active) {
		this(auId, name, Type.REGULAR, vendorModel, status, statusExt, time, resumeTime, manual, active);
	}

	public DataSource(long auId, String name, Type type, DataSourceTypeVendorModel vendorModel, String status,
			String statusExt, long time, long resumeTime, int manual, boolean active) {
		super();
		this.auId = auId;
		this.name = name;
		this.type = type;
		this.vendorModel = vendorModel;
		this.status = status;
		this.statusExt = statusExt;
		this.time = time;
		this.resumeTime = resumeTime;
		this.manual = manual;
		this.active = active;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Reads through the vendor model, so a null vendor model throws NullPointerException, as in
	 * the other vendor getters.
	 */
	public long getDsTypeId() {
		return this.vendorModel.getDataSourceTypeVendorModelId().getDsTypeId();
	}

	public long getAuId() {
		return auId;
	}

	public void setAuId(long auId) {
		this.auId = auId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataSource.Type getType() {
		return type;
	}

	public void setType(DataSource.Type type) {
		this.type = type;
	}

	public DataSourceTypeVendorModel getVendorModel() {
		return vendorModel;
	}

	public void setVendorModel(DataSourceTypeVendorModel vendorModel) {
		this.vendorModel = vendorModel;
	}

	public long getVendorModelId() {
		return vendorModel.getDataSourceTypeVendorModelId().getId();
	}

	public String getVendor() {
		return vendorModel.getVendorName();
	}

	public String getModel() {
		return vendorModel.getModelName();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusExt() {
		return statusExt;
	}

	public void setStatusExt(String statusExt) {
		this.statusExt = statusExt;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getManual() {
		return manual;
	}

	public void setManual(int manual) {
		this.manual = manual;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getLastAcquired() {
		return lastAcquired;
	}

	public void setLastAcquired(long lastAcquired) {
		this.lastAcquired = lastAcquired;
	}

	public long getLastPoll() {
		return lastPoll;
	}

	public void setLastPoll(long lastPoll) {
		this.lastPoll = lastPoll;
	}

	public Set<DataSourceAttribute> getAttributes() {
		return this.attributes;
	}

	/**
	 * Replaces the collection as given; unlike addAttribute, it leaves the attributes'
	 * back-references unchanged.
	 */
	public void setAttributes(Set<DataSourceAttribute> attributes) {
		this.attributes = attributes;
	}

	public void addAttribute(DataSourceAttribute dsa) {
		// The back-reference is set because it is the owning side that JPA persists.
		dsa.setDataSource(this);
		this.attributes.add(dsa);
	}

	public void removeAttribute(DataSourceAttribute dsa) {
		// With orphan removal, taking the attribute out of the set deletes its row at flush.
		this.attributes.remove(dsa);
		dsa.setDataSource(null);
	}

	/**
	 * Copies every attribute name and value, then adds datasource.vendor and datasource.model,
	 * which overwrite any attribute of the same name. Properties rejects null keys and values, so
	 * a null attribute name or value, or a null vendor or model name, throws NullPointerException.
	 */
	public Properties getAttributesAsProperties() {
		Properties properties = new Properties();
		Iterator<DataSourceAttribute> iter = this.attributes.iterator();
		while (iter.hasNext()) {
			DataSourceAttribute currAttribute = iter.next();
			properties.put(currAttribute.getName(), currAttribute.getValue());
		}
		properties.put("datasource.vendor", this.getVendor());
		properties.put("datasource.model", this.getModel());
		return properties;
	}

	public long getResumeTime() {
		return resumeTime;
	}

	public void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}

	public boolean isPostponed() {
		// True only when a real resume time is set and still ahead: with resumeTime = now + 60000
		// it returns true, while -1 or a past time gives false.
		return resumeTime != DEFAULT_RESUME_TIME && Calendar.getInstance().getTimeInMillis() < resumeTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DataSource that = (DataSource) o;

		// Every persisted field takes part, including id and the mutable status and timing fields,
		// so two unsaved instances with id 0 and the same values are equal.
		if (id != that.id)
			return false;
		if (auId != that.auId)
			return false;
		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		if (type != that.type)
			return false;
		if (vendorModel != null) {
			if (that.vendorModel == null)
				return false;
			if (!vendorModel.equals(that.vendorModel))
				return false;
		} else
			if (that.vendorModel != null)
				return false;
		if (status != null ? !status.equals(that.status) : that.status != null)
			return false;
		if (statusExt != null ? !statusExt.equals(that.statusExt) : that.statusExt != null)
			return false;
		if (time != that.time)
			return false;
		if (lastAcquired != that.lastAcquired)
			return false;
		if (lastPoll != that.lastPoll)
			return false;
		if (resumeTime != that.resumeTime)
			return false;
		if (manual != that.manual)
			return false;
		if (active != that.active)
			return false;
		// Set equality relies on DataSourceAttribute's own equals.
		return attributes != null ? attributes.equals(that.attributes) : that.attributes == null;
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals; because they are mutable, a DataSource must not change
		// while it sits in a hash-based set or map. Each long field folds its high and low 32 bits
		// together with xor.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (int) (auId ^ (auId >>> 32));
		result = 31 * result + (name != null ? name.hashCode() : 0);
		// Hashes the constant name rather than the enum object, so the value is the same across
		// JVM runs; a null type throws here.
		result = 31 * result + type.name().hashCode();
		result = 31 * result + (vendorModel != null ? vendorModel.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + (statusExt != null ? statusExt.hashCode() : 0);
		result = 31 * result + (int)(time ^(time >>> 32));
		result = 31 * result + (int)(lastAcquired ^(lastAcquired >>> 32));
		result = 31 * result + (int)(lastPoll ^(lastPoll >>> 32));
		result = 31 * result + (int)(resumeTime ^(resumeTime >>> 32));
		result = 31 * result + manual;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = 31 * result + (active ? 1231 : 1237);
		result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
		return result;
	}
}
