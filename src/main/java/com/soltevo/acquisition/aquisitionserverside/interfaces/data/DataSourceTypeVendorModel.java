/*
 * Persists one vendor, brand and model entry belonging to a data source type, stored in
 * ds_type_vendormodel under a composite key made of a row id and the type id. The type id column
 * is shared: the embedded key writes it, while the many-to-one link to DataSourceType only reads
 * it. The entry owns its DataSource rows through their vendorModel field, and addDataSource and
 * removeDataSource keep both sides of that link in step. A version column gives optimistic
 * locking, and Jackson skips both relationships and writes repeated references to one instance as
 * a sequence id.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Within one serialization pass, the first occurrence of an instance is written in full with a
 * generated integer seqId, and later occurrences are written only as that number.
 */
@Entity
@Table(name = "ds_type_vendormodel")
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class,
        property = "seqId", scope = DataSourceTypeVendorModel.class)
public class DataSourceTypeVendorModel implements Serializable {

    @Transient
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private DataSourceTypeVendorModelId dataSourceTypeVendorModelId;

    /**
     * ds_type_id is also mapped by the embedded key, so this mapping is read-only: setting
     * dataSourceType alone does not change the stored type, but the key's dsTypeId does.
     */
    @ManyToOne
    @JoinColumn(name = "ds_type_id", nullable = false, insertable = false, updatable = false)
    @JsonIgnore
    private DataSourceType dataSourceType;

    @Column(name = "vendorname", nullable = false)
    private String vendorName;

    @Column(name = "brand", nullable = false)
    private String brand;

    @Column(name = "modelname", nullable = false)
    private String modelName;

    @Column(name = "modeldescription", nullable = false)
    private String modelDescription;

    @Column(name = "doc_link", nullable = true)
    private String docLink;


    /**
     * JPA checks and increments this on each update, so a write based on a stale copy fails
     * instead of overwriting newer data.
     */
    @Version
    @Column(name = "version")
    private long version;

    /**
     * DataSource holds the foreign key; with all operations cascaded and orphan removal on, a data
     * source dropped from this set is deleted on flush, and removing this entry removes its data
     * sources.
     */
    @OneToMany(mappedBy = "vendorModel", cascade=CascadeType.ALL, orphanRemoval = true)
    @JsonIgnore
    private Set<DataSource> dataSources = new HashSet<>();


    public DataSourceTypeVendorModel() {
    }

    public DataSourceTypeVendorModel(DataSourceTypeVendorModelId dataSourceTypeVendorModelId,
                                     String vendorName, String brand, String modelName, String modelDescription) {
        this(dataSourceTypeVendorModelId, vendorName, brand, modelName, modelDescription, null);
    }

    public DataSourceTypeVendorModel(DataSourceTypeVendorModelId dataSourceTypeVendorModelId,
                                     String vendorName, String brand, String modelName, String modelDescription, String docLink) {
        this.dataSourceTypeVendorModelId = dataSourceTypeVendorModelId;
        this.vendorName = vendorName;
        this.brand = brand;
        this.modelName = modelName;
        this.modelDescription = modelDescription;
        this.docLink = docLink;
    }

    public DataSourceTypeVendorModelId getDataSourceTypeVendorModelId() {
        return dataSourceTypeVendorModelId;
    }

    public void setDataSourceTypeVendorModelId(DataSourceTypeVendorModelId dataSourceTypeVendorModelId) {
        this.dataSourceTypeVendorModelId = dataSourceTypeVendorModelId;
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getDocLink() {
        return docLink;
    }

    public void setDocLink(String docLink) {
        this.docLink = docLink;
    }

    public Set<DataSource> getDataSources() {
        return dataSources;
    }

    public void setDataSources(Set<DataSource> dataSources) {
        this.dataSources = dataSources;
    }

    /**
     * Sets the owning side first, because only DataSource's vendorModel field is written to the
     * database; adding to the set alone would not store the link.
     */
    public void addDataSource(DataSource ds){
        ds.setVendorModel(this);
        this.dataSources.add(ds);
    }

    public void removeDataSource(DataSource ds){
        this.dataSources.remove(ds);
        ds.setVendorModel(null);
    }

    /**
     * Compares the key, the version and four text fields, but not docLink or either relationship,
     * so copies differing only in docLink are equal, while one row before and after an update is
     * not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSourceTypeVendorModel that = (DataSourceTypeVendorModel) o;
        return Objects.equals(dataSourceTypeVendorModelId, that.dataSourceTypeVendorModelId) && version == that.version
                && Objects.equals(vendorName, that.vendorName) &&
                Objects.equals(brand, that.brand) &&
                Objects.equals(modelName, that.modelName)
                && Objects.equals(modelDescription, that.modelDescription);
    }

    /**
     * Hashes the same fields that equals compares, so changing any of them while the instance sits
     * in a hash-based set leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dataSourceTypeVendorModelId, vendorName, brand, modelName, modelDescription, version);
    }
}
