/*
 * JPA entity for one configurable attribute of a data source type, usually built from a map of
 * string values through the full constructor, which rejects a missing name or value and fills in
 * defaults for the rest. The fields type and enums are transient views of the stored typeString
 * and enumsStr, rebuilt by the PostLoad hook after each load. checkValueType checks a candidate
 * value against the attribute's type, and toXML writes the attribute as one property element. The
 * string constants serve both as column names and as the keys the map constructor reads.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Table(name = "ds_type_attrs")
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id", scope = DataSourceTypeAttribute.class)
public class DataSourceTypeAttribute implements Serializable {

	@Transient
	private static final long serialVersionUID = 1L;

	/**
	 * Guava escaper for XML attribute values; it escapes quotes, ampersands and angle brackets so
	 * that free text cannot break the property element.
	 */
	private static final Escaper XML_ATTRIBUTE = XmlEscapers.xmlAttributeEscaper();

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@ManyToOne
	@JoinColumn(name = "ds_type_id", nullable = false)
	@JsonIgnore
	private DataSourceType dataSourceType;

	/**
	 * Each constant names a column and is also the key looked up by the map constructor.
	 */
	public static final String NAME = "name";
	@Column(name = NAME, nullable = false)
	private String name;

	public static final String VALUE = "value";
	@Column(name = VALUE, nullable = false)
	private String value;

	public static final String DESCRIPTION = "description";
	@Column(name = DESCRIPTION, nullable = true)
	private String description;

	public static final String LABEL = "label";
	@Column(name = LABEL, nullable = true)
	private String label;

	/**
	 * type and enums are transient and derived in the full constructor, the setters, or from
	 * their columns after an entity is loaded through the no-arg constructor.
	 */
	@Transient
	private Type type;

	/**
	 * Raw stored type text, possibly null or empty; Type.fromString maps both of those to STRING.
	 */
	public static final String TYPE = "type";
	@Column(name = TYPE, nullable = true)
	private String typeString;

	public static final String MIN = "min";
	@Column(name = MIN, nullable = true)
	private String min;

	public static final String MAX = "max";
	@Column(name = MAX, nullable = true)
	private String max;

	@Transient
	private Set<String> enums;

	/**
	 * Stored as one semicolon-separated string; translateEnums splits it into the transient enums
	 * set.
	 */
	public static final String ENUM = "enum";
	@Column(name = ENUM, nullable = true)
	private String enumsStr;

	public static final String ROLE = "role";
	@Column(name = ROLE, nullable = true)
	private String role;

	public static final String EDITABLE = "editable";
	@Column(name = EDITABLE)
	private boolean editable;

	public static final String ENCRYPT = "encrypt";
	@Column(name = ENCRYPT)
	private boolean encrypt;

	public static final String GUIORDER = "guiorder";
	@Column(name = GUIORDER, nullable = true)
	private Integer guiorder;

	@Version
	@Column(name = "version")
	private long version;

	public static final String CLONEABLE = "cloneable";
	@Column(name = CLONEABLE, nullable = false)
	private boolean cloneable;

	public static final String LEVEL = "level";
	@Enumerated(EnumType.STRING)
	@Column(name = LEVEL, nullable = false, columnDefinition = "ENUM('BASIC', 'ADVANCED')")
	private Level level;

	public static final String BULKEDITABLE = "bulkEditable";
	@Column(name = BULKEDITABLE, nullable = true)
	private boolean bulkEditable;

	public DataSourceTypeAttribute() {

	}

	/**
	 * Short form for a bare name and value: type string, role implementation (hidden and not
	 * mandatory), guiorder 0, level ADVANCED, and editable, cloneable and bulkEditable true; the
	 * null encrypt argument falls back to false.
	 */
	public DataSourceTypeAttribute(long ds_type_id, String name, String value) {
		this(ds_type_id, name, value, null, null, "string", null, null, null, "implementation", null, null, "0", Boolean.TRUE.toString(), Level.ADVANCED.name(), Boolean.TRUE.toString());
	}

	/**
	 * A missing key yields null, which takes the same default as in the full constructor; a map
	 * without name or value throws IllegalArgumentException, and so does one without guiorder.
	 */
	public DataSourceTypeAttribute(long ds_type_id, Map<String, String> attributes) {
		this(ds_type_id, attributes.get(NAME), attributes.get(VALUE), attributes.get(DESCRIPTION), attributes.get(LABEL), attributes.get(TYPE), attributes.get(MIN), attributes.get(MAX),
				attributes.get(ENUM), attributes.get(ROLE), attributes.get(EDITABLE), attributes.get(ENCRYPT), attributes.get(GUIORDER), attributes.get(CLONEABLE), attributes.get(LEVEL),
				attributes.get(BULKEDITABLE));
	}

	public DataSourceTypeAttribute(long ds_type_id, String name, String value, String description, String label, String type, String min, String max, String enums, String role, String editable,
			String encrypt, String guiorder, String cloneable, String level, String bulkEditable) {

		// Placeholder type object carrying only the given id.
		dataSourceType = new DataSourceType();
		dataSourceType.setId(ds_type_id);

		this.name = getStringValue(NAME, name, true, null);
		this.value = getStringValue(VALUE, value, true, null);
		this.description = getStringValue(DESCRIPTION, description, false, "");
		this.label = getStringValue(LABEL, label, false, "");
		// An unknown type text throws here; typeString keeps the raw input, so a null argument
		// leaves typeString null while type becomes STRING.
		this.type = Type.fromString(type);
		typeString = type;
		this.min = getStringValue(MIN, min, false, "");
		this.max = getStringValue(MAX, max, false, "");
		enumsStr = getStringValue(ENUM, enums, false, "");
		// Must run after enumsStr is set: for example "a;b;;c" gives {a, b, c}, because
		// StringTokenizer skips empty tokens.
		this.enums = translateEnums();
		this.role = getStringValue(ROLE, role, false, "mandatory");
		this.editable = getBooleanValue(EDITABLE, editable, false, true);
		this.encrypt = getBooleanValue(ENCRYPT, encrypt, false, false);
		// Treated as mandatory: a null guiorder throws IllegalArgumentException, and non-numeric
		// text throws NumberFormatException from parseInt.
		this.guiorder = getIntValue(GUIORDER, guiorder, true, 0);
		this.cloneable = getBooleanValue(CLONEABLE, cloneable, false, true);
		// Case-insensitive, so "basic" gives BASIC; text that names no Level makes valueOf throw
		// IllegalArgumentException.
		this.level = level == null ? Level.ADVANCED : Level.valueOf(level.toUpperCase());
		this.bulkEditable = getBooleanValue(BULKEDITABLE, bulkEditable, false, true);

	}

	public enum Type {
		STRING("string"), INTEGER("integer"), FLOAT("float"), BOOLEAN("boolean"), ENUM("enum"), DYNAMIC_ENUM("dynamic_enum"), LIST("list");

		private String typeString;

		private Type(String typeString) {
			this.typeString = typeString;
		}

		/**
		 * The match is case-sensitive against the lowercase texts, so "integer" gives INTEGER but
		 * "Integer" throws.
		 */
		public static Type fromString(String s) {
			if (s == null || s.length() == 0) {
				return STRING;
			}
			for (Type type : values()) {
				if (type.typeString.equals(s)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Invalid argument type '" + s + "'");
		}

		@Override
		public String toString() {
			return typeString;
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDataSourceType(DataSourceType dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Keeps typeString in step with type so the stored column matches; type must not be null.
	 */
	public void setType(Type type) {
		this.type = type;
		this.typeString = type.toString();
	}

	public void setMin(String min) {
		this.min = min;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public void setEnums(Set<String> enums) {
		// Sets only the transient set; enumsStr is not updated, and the set is rebuilt from
		// enumsStr on the next load.
		this.enums = enums;
	}

	public void setEnumsStr(String enumsStr) {
		// Sets only the stored text; the enums set used by checkValueType and toXML is not rebuilt
		// until the next load.
		this.enumsStr = enumsStr;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public DataSourceType getDataSourceType() {
		return dataSourceType;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	public Type getType() {
		return this.type;
	}

	public String getTypeString() {
		return typeString;
	}

	public String getMin() {
		return min;
	}

	public String getMax() {
		return max;
	}

	public Set<String> getEnums() {
		return enums;
	}

	public String getEnumsStr() {
		return enumsStr;
	}

	public String getRole() {
		return role;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public int getGuiorder() {
		return guiorder;
	}

	public boolean isMandatory() {
		// Only the exact role "mandatory" counts; role must be non-null, which the constructor
		// ensures by defaulting to "mandatory".
		return role.equals("mandatory");
	}

	public boolean isHidden() {
		// Both "hidden" and "implementation" count as hidden; any other role, such as "mandatory",
		// does not.
		return (role.equals("hidden") || role.equals("implementation"));
	}

	public boolean isSystemAttribute() {
		// Prefix test on the name; name must be non-null.
		return name.startsWith("transport");

	}

	public boolean isCloneable() {
		return cloneable;
	}

	public void setCloneable(boolean cloneable) {
		this.cloneable = cloneable;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean isBulkEditable() {
		return bulkEditable;
	}

	public void setBulkEditable(boolean bulkEditable) {
		this.bulkEditable = bulkEditable;
	}

	/**
	 * Also assigns the enums field as a side effect. A HashSet drops duplicate entries and does
	 * not keep their order, and null or empty text gives null rather than an empty set.
	 */
	private Set<String> translateEnums() {
		if (enumsStr == null || enumsStr.length() == 0) {
			return null;
		}
		enums = new HashSet<String>(10);
		StringTokenizer tok = new StringTokenizer(enumsStr, ";");
		while (tok.hasMoreTokens()) {
			String enumValue = tok.nextToken();
			enums.add(enumValue);
		}
		return enums;
	}

	/**
	 * Called by the persistence provider after a load, which sets only the columns.
	 */
	@PostLoad
	private void deriveTransientFields() {
		// The provider has already filled typeString and enumsStr, so both transient views can be
		// derived from them here.
		this.type = Type.fromString(typeString);
		this.enums = translateEnums();
	}

	/**
	 * Only null is treated as missing. The text "true" or "false" is read case-insensitively, and
	 * any other text, such as "yes", falls back to the default instead of failing.
	 */
	private boolean getBooleanValue(String attrName, String attrValue, boolean isMandatory, boolean defaultValueInCaseOfNull) {
		boolean value;
		if (attrValue == null) {
			if (!isMandatory) {
				value = defaultValueInCaseOfNull;
			} else {
				throw new IllegalArgumentException("Missing value for a mandatroy attribute [" + attrName + "]");
			}
		} else {
			if (attrValue.equalsIgnoreCase(Boolean.TRUE.toString())) {
				value = true;
			} else if (attrValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
				value = false;
			} else {
				value = defaultValueInCaseOfNull;
			}
		}
		return value;
	}

	/**
	 * Unlike the boolean case, bad text is not defaulted: "abc" makes parseInt throw
	 * NumberFormatException.
	 */
	private int getIntValue(String attrName, String attrValue, boolean isMandatory, int defaultValueInCaseOfNull) {
		int value;
		if (attrValue == null) {
			if (!isMandatory) {
				value = defaultValueInCaseOfNull;
			} else {
				throw new IllegalArgumentException("Missing value for a mandatroy attribute [" + attrName + "]");
			}
		} else {
			value = Integer.parseInt(attrValue);
		}
		return value;
	}

	/**
	 * Only null takes the default; an empty string is kept as it is.
	 */
	private String getStringValue(String attrName, String attrValue, boolean isMandatory, String defaultValueInCaseOfNull) {
		if (attrValue == null) {
			if (!isMandatory) {
				return defaultValueInCaseOfNull;
			} else {
				throw new IllegalArgumentException("Missing value for a mandatroy attribute [" + attrName + "]");
			}
		} else {
			return attrValue;
		}
	}

	/**
	 * Null or empty input is always accepted. BOOLEAN accepts only lowercase "true" or "false",
	 * unlike the case-insensitive constructor parsing. INTEGER accepts "12" and rejects "1.5",
	 * FLOAT accepts "1.5" and "1e3", and ENUM needs an exact member of enums.
	 */
	public boolean checkValueType(String valueToCheck) {
		if (valueToCheck == null || valueToCheck.length() == 0) {
			return true;
		}
		switch (getType()) {
		case BOOLEAN:
			if (valueToCheck.equals(Boolean.TRUE.toString()) || valueToCheck.equals(Boolean.FALSE.toString())) {
				return true;
			} else {
				return false;
			}
		case INTEGER:
			try {
				Integer.parseInt(valueToCheck);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		case FLOAT:
			try {
				Float.parseFloat(valueToCheck);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		case ENUM:
			return enums.contains(valueToCheck);
		default:
			// other types accept any value
		}
		return true;
	}

	/**
	 * Writes one property element, with its text attributes escaped. Empty text attributes are left
	 * out, role is written as the mandatory and hidden flags, and encrypt is written as password.
	 */
	public void toXML(StringBuilder builder) {
		builder.append("<property ");
		// name and value are always written; the constructor guarantees they are non-null.
		builder.append("name=\"").append(XML_ATTRIBUTE.escape(name)).append("\" ");
		builder.append("value=\"").append(XML_ATTRIBUTE.escape(value)).append("\" ");
		if (description != null && description.length() > 0) {
			builder.append("description=\"").append(XML_ATTRIBUTE.escape(description)).append("\" ");

		}
		if (label != null && label.length() > 0) {
			builder.append("label=\"").append(XML_ATTRIBUTE.escape(label)).append("\" ");

		}
		if (type != null) {
			// Written through Type.toString as lowercase text.
			builder.append("type=\"").append(type).append("\" ");
		}

		if (min != null && min.length() > 0) {
			builder.append("min=\"").append(XML_ATTRIBUTE.escape(min)).append("\" ");
		}
		if (max != null && max.length() > 0) {
			builder.append("max=\"").append(XML_ATTRIBUTE.escape(max)).append("\" ");
		}
		// Each member is escaped and followed by ';', then the trailing separator is removed;
		// members appear in HashSet order, which can differ from their order in enumsStr.
		if (enums != null && enums.size() > 0) {
			builder.append("enum=\"");
			for (String enumValue : enums) {
				builder.append(XML_ATTRIBUTE.escape(enumValue)).append(";");
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append("\" ");
		}

		// role is not written itself; it becomes the mandatory flag here and the hidden flag
		// below, so a role of "implementation" gives mandatory false and hidden true.
		if (!isMandatory()) {
			builder.append("mandatory=\"").append("false").append("\" ");
		} else {
			builder.append("mandatory=\"").append("true").append("\" ");
		}

		if (editable) {
			builder.append("editable=\"").append("true").append("\" ");
		} else {
			builder.append("editable=\"").append("false").append("\" ");
		}

		if (isEncrypt()) {
			builder.append("password=\"").append("true").append("\" ");
		} else {
			builder.append("password=\"").append("false").append("\" ");
		}

		if (isHidden()) {
			builder.append("hidden=\"").append("true").append("\" ");
		} else {
			builder.append("hidden=\"").append("false").append("\" ");
		}

		if (cloneable) {
			builder.append("cloneable=\"").append("true").append("\" ");
		} else {
			builder.append("cloneable=\"").append("false").append("\" ");
		}
		
		// Written as the uppercase enum name; level must be non-null.
		builder.append("level=\"").append(level.name()).append("\" ");
		
		if (bulkEditable) {
			builder.append("bulkEditable=\"").append("true").append("\" ");
		} else {
			builder.append("bulkEditable=\"").append("false").append("\" ");
		}

		// Self-closing element with no trailing whitespace or newline; the builder is appended to
		// and never reset.
		builder.append("/>");
	}

	public enum Level {
		BASIC, ADVANCED
	}

}
