/*
 * Maps one row of au_attrs: a required name, an optional value and the unit it belongs to, which
 * the owner attaches through setAcquisitionUnit. The business key is built from the name alone, so
 * attributes that differ only in value share a key; DataClassesTest shows AcquisitionUnit using
 * this to replace "site"="a" with "site"="b" rather than keep both. The unit link is left out of
 * JSON, so writing a unit does not loop back through its attributes.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.Objects;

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
 * A name and value attached to an AcquisitionUnit. The unit holds each attribute both in its set
 * and in its business-key index, so in JSON every occurrence after the first is written as its
 * integer seqId and read back as the same instance.
 */
@Entity
@Table(name = "au_attrs")
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "seqId", scope = AcquisitionUnitAttribute.class)
public class AcquisitionUnitAttribute implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	@Column(name = "name", nullable = false)
	private String name;
	@Column(name = "value", nullable = true)
	private String value;
	@ManyToOne
	@JoinColumn(name = "au_id", nullable = false)
	@JsonIgnore
	private AcquisitionUnit acquisitionUnit;

	/**
	 * Needed by the persistence provider and by Jackson, which fill the fields afterwards.
	 */
	public AcquisitionUnitAttribute() {
	}

	public AcquisitionUnitAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setAcquisitionUnit(AcquisitionUnit acquisitionUnit) {
		this.acquisitionUnit = acquisitionUnit;
	}

	/**
	 * Builds a new key on every call; keys compare by name only, so ("site", "a") and ("site",
	 * "b") give equal keys.
	 */
	public AcquisitionUnitAttributeBusinessKey createBusinessKey() {
		return new AcquisitionUnitAttributeBusinessKey(name);
	}

	/**
	 * The natural key of an attribute within its unit: its name.
	 */
	public static class AcquisitionUnitAttributeBusinessKey implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Not final, so the no-arg constructor can be used and the field filled in afterwards when
		 * the key is read back.
		 */
		private String name;

		/**
		 * Lets the key be read back from the JSON text that the key serializers write.
		 */
		public AcquisitionUnitAttributeBusinessKey() {
		}

		public AcquisitionUnitAttributeBusinessKey(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			// Comparing classes rather than using instanceof keeps a subclass key from ever
			// equalling this one.
			if (o == null || getClass() != o.getClass())
				return false;
			return Objects.equals(name, ((AcquisitionUnitAttributeBusinessKey) o).name);
		}

		@Override
		public int hashCode() {
			// Objects.hashCode gives 0 for a null name, which matches equals, where two null names
			// are equal.
			return Objects.hashCode(name);
		}
	}
}
