/*
 * Maps one acquisition unit to a row of the au table, with its identity, address, status, type,
 * lease timing, public key, restart request time and a version column for optimistic locking.
 * Status is held as its display text and is converted through the nested Status enum on each get
 * and set. Attributes form a bidirectional one-to-many set cascaded with the unit. addAttribute
 * and removeAttribute keep a transient business-key index in step with that set, and the index is
 * built lazily on first use. The two fetch queries use a left join fetch with DISTINCT, so a unit
 * with several attributes comes back once.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSessionEjbHttpClient;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
 * An object representing how an AcquisitionUnit is persisted into the database.
 **/
@Entity
@Table(name = "au")
@NamedQueries({ @NamedQuery(name = "findAcqUnitWithAttributesByName", query = "select DISTINCT  a from AcquisitionUnit a left join fetch a.attributes where a.name=:name"),
		@NamedQuery(name = "findAcqUnitWithAttributesByUuid", query = "select DISTINCT  a from AcquisitionUnit a left join fetch a.attributes where a.uuid=:uuid"),
		@NamedQuery(name = "findAcqUnitsNames", query = "select a.name from AcquisitionUnit a") })
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id", scope = AcquisitionUnit.class)
public class AcquisitionUnit implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	@Column(name = "name", nullable = false)
	private String name;
	@Column(name = "uuid")
	private String uuid;
	@Column(name = "ip", nullable = false)
	private String ip;
	@Column(name = "status", nullable = false)
	private String statusString;
	@Column(name = "type", nullable = false)
	@Enumerated(EnumType.STRING)
	private Type type;
	@Column(name = "leaseperiod", nullable = false)
	private long leasePeriod;
	@Column(name = "nextleaserenewal", nullable = false)
	private long nextLeaseRenewal;
	@Column(name = "publickey", nullable = false)
	private String publickey;
	// Outside code reads this set only through getAttributes; changes go through addAttribute and
	// removeAttribute so the business-key index stays in step.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "acquisitionUnit")
	private Set<AcquisitionUnitAttribute> attributes = new HashSet<AcquisitionUnitAttribute>();
	// The JPA provider raises this on each update, and merging a stale copy whose version no
	// longer matches fails.
	@Version
	@Column(name = "version")
	private long version;
	@Column(name = "restartrequesttime", nullable = false)
	private long restartRequestTime;

	// Not persisted and null until populateAttributesByBusinessKey builds it, so after a load from
	// the database it is rebuilt from attributes on the first add or remove. For JSON its keys go
	// through the business-key serializer and deserializer, since a map key must become a string.
	@JsonDeserialize(keyUsing = AcquisitionServerSessionEjbHttpClient.AcquisitionUnitAttributeBusinessKeyDeserializer.class)
	@JsonSerialize(keyUsing = AcquisitionServerSessionEjbHttpClient.AcquisitionUnitAttributeBusinessKeySerializer.class)
	@Transient
	Map<AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey, AcquisitionUnitAttribute> attributesByBusinessKey = null;

	/**
	 * A possible status for an AcquisitionUnit to be used in every place that
	 * is reporting an AcquisitionUnit's status.
	 **/
	public enum Status implements Serializable {
		NOT_CONNECTED("Not connected"), // toInt = -1
		CONNECTED("ok"), // toInt = 1
		WARN("WARNING"); // toInt = 2

		private static final long serialVersionUID = 1L;
		private String status;

		Status(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}

		@Override
		public String toString() {
			return status;
		}

		public int toInt() {
			// The default branch is not reached with the three current constants; it throws if a
			// constant is added without a case here.
			switch (this) {
			case NOT_CONNECTED:
				return -1;
			case CONNECTED:
				return 1;
			case WARN:
				return 2;
			default:
				throw new IllegalStateException("Unknown AcquisitionUnit status : " + status);
			}
		}

		/**
		 * Matches the stored display text exactly and case-sensitively: "ok" gives CONNECTED,
		 * while "OK" or null throws IllegalArgumentException.
		 */
		public static Status parseString(String statusText) {
			for (Status s : Status.values()) {
				if (s.status.equals(statusText))
					return s;
			}
			throw new IllegalArgumentException("Invalid AcquisitionUnitStatus type '" + statusText + "'");
		}

		/**
		 * Only -1 and 1 are matched, so any other code, for example 0 or 2, yields WARN.
		 */
		public static Status fromInt(int status) {
			switch (status) {
			case -1:
				return NOT_CONNECTED;
			case 1:
				return CONNECTED;
			default:
				return WARN;
			}
		}
	}

	// Stored by constant name, so renaming a constant stops existing rows from reading back, while
	// reordering does not.
	public enum Type {
		REGULAR,
		ETHERNET,
		ONTAP,
		CLOUD_AGENT
	}

	public AcquisitionUnit() {

	}

	// Defaults the type to REGULAR.
	public AcquisitionUnit(String name, String uuid, String ip, AcquisitionUnit.Status status, long leasePeriod, long nextLeaseRenewal) {
		this(name, uuid, ip, status, Type.REGULAR, leasePeriod, nextLeaseRenewal);
	}

	public AcquisitionUnit(String name, String uuid, String ip, AcquisitionUnit.Status status, AcquisitionUnit.Type type, long leasePeriod,
			long nextLeaseRenewal) {
		this.name = name;
		this.uuid = uuid;
		this.ip = ip;
		this.leasePeriod = leasePeriod;
		this.nextLeaseRenewal = nextLeaseRenewal;
		// Stores the text, not the enum; a null status throws NullPointerException here.
		this.statusString = status.getStatus();
		this.type = type;
		this.restartRequestTime = 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	// Parses the stored text on each call, so a row holding text that no Status matches throws
	// IllegalArgumentException.
	public Status getStatus() {
		return Status.parseString(statusString);
	}

	public void setStatus(Status status) {
		this.statusString = status.getStatus();
	}

	public AcquisitionUnit.Type getType() {
		return type;
	}

	public void setType(AcquisitionUnit.Type type) {
		this.type = type;
	}

	/**
	 * @return lease period for the record in milliseconds
	 **/
	public long getLeasePeriod() {
		return leasePeriod;
	}

	public void setLeasePeriod(long leasePeriod) {
		this.leasePeriod = leasePeriod;
	}

	/**
	 * @return epoch in milliseconds of when the lease must be renewed
	 **/
	public long getNextLeaseRenewal() {
		return nextLeaseRenewal;
	}

	public void setNextLeaseRenewal(long nextLeaseRenewal) {
		this.nextLeaseRenewal = nextLeaseRenewal;
	}

	/**
	 * @return true iff the lease has expired, else false
	 **/
	public boolean isLeaseExpired() {
		// Strict comparison: a renewal time equal to the current millisecond still counts as not
		// expired.
		return this.nextLeaseRenewal < System.currentTimeMillis();
	}

	public String getPublicKey() {
		return this.publickey;
	}

	public void setPublicKey(String publickey) {
		this.publickey = publickey;
	}

	public boolean isLocal() {
		// Decided by the name alone, compared exactly and case-sensitively.
		return "local".equals(this.name);
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public long getRestartRequestTime() {
		return restartRequestTime;
	}

	public void setRestartRequestTime(long restartRequestTime) {
		this.restartRequestTime = restartRequestTime;
	}

	public Set<AcquisitionUnitAttribute> getAttributes() {
		// Returns a view that throws on change but reflects later additions and removals made
		// through this class.
		return Collections.unmodifiableSet(attributes);
	}

	// Builds the index first so the key removal below works even on the first attribute call since
	// loading; removal from the set depends on AcquisitionUnitAttribute's equality.
	public void removeAttribute(AcquisitionUnitAttribute attribute) {
		populateAttributesByBusinessKey();
		attribute.setAcquisitionUnit(null);
		this.attributes.remove(attribute);
		this.attributesByBusinessKey.remove(attribute.createBusinessKey());
	}

	/**
	 * Creates a bidirectional relationship
	 *
	 * use this method rather than setting the attribute's acquisitionUnit
	 * manually
	 * 
	 * @param attribute
	 */
	public void addAttribute(AcquisitionUnitAttribute attribute) {
		populateAttributesByBusinessKey();
		// The back-reference is set even when the attribute turns out to be a duplicate and is not
		// added.
		attribute.setAcquisitionUnit(this);
		// An attribute already present with the same business key is updated in place with the new
		// value, so the set never gains a second attribute with that key and the incoming object
		// stays out of the set.
		AcquisitionUnitAttribute existingAttribute = this.attributesByBusinessKey.get(attribute.createBusinessKey());
		if (null != existingAttribute)
			existingAttribute.setValue(attribute.getValue());
		else {
			this.attributes.add(attribute);
			this.attributesByBusinessKey.put(attribute.createBusinessKey(), attribute);
		}
	}

	// Runs once per instance; if two loaded attributes share a business key, the one iterated last
	// wins in the index.
	private void populateAttributesByBusinessKey() {
		if (null == this.attributesByBusinessKey) {
			this.attributesByBusinessKey = new HashMap<AcquisitionUnitAttribute.AcquisitionUnitAttributeBusinessKey, AcquisitionUnitAttribute>();
			for (AcquisitionUnitAttribute attribute : attributes) {
				this.attributesByBusinessKey.put(attribute.createBusinessKey(), attribute);
			}
		}
	}

}
