/*
 * Composite key for a vendor model entry, pairing a row id with the id of its data source type,
 * both mapped to non-null columns. Equality and hashing use both numbers, so (id 3, type 7)
 * matches another (3, 7) but not (3, 8).
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class DataSourceTypeVendorModelId implements Serializable {

    @Column(name = "id", nullable = false)
    private long id;

    @Column(name = "ds_type_id", nullable = false)
    private long dsTypeId;

    /**
     * JPA needs a no-argument constructor to build the key when loading rows.
     */
    public DataSourceTypeVendorModelId() {
    }

    public DataSourceTypeVendorModelId(long id, long dsTypeId) {
        this.id = id;
        this.dsTypeId = dsTypeId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDsTypeId() {
        return dsTypeId;
    }

    public void setDsTypeId(long dsTypeId) {
        this.dsTypeId = dsTypeId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSourceTypeVendorModelId that = (DataSourceTypeVendorModelId) o;
        return id == that.id && dsTypeId == that.dsTypeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, dsTypeId);
    }

    @Override
    public String toString() {
        // Prints both parts, for example DataSourceTypeVendorModelId{id=3, dsTypeId=7}.
        return "DataSourceTypeVendorModelId{" +
                "id=" + id +", dsTypeId=" + dsTypeId +'}';
    }

}
