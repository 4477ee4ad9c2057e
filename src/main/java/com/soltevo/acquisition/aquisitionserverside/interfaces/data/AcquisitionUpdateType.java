/*
 * Lists the kinds of update an event can carry, grouped by prefix: data source changes and audits,
 * acquisition unit registration and lease renewal, and patch lifecycle steps.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

public enum AcquisitionUpdateType {
    DATA_SOURCE_ADD,
    DATA_SOURCE_UPDATE,
    DATA_SOURCE_REMOVE,
    DATA_SOURCE_CRAWL,
    DATA_SOURCE_FORCE,
    DATA_SOURCE_AUDIT_CREATE,
    DATA_SOURCE_AUDIT_UPDATE,
    DATA_SOURCE_AUDIT_CLOSE,
    DATA_SOURCE_AUDIT_CANCEL,
    ACQUISITION_UNIT_REGISTER,
    ACQUISITION_UNIT_UPDATE,
    ACQUISITION_UNIT_UNREGISTER,
    ACQUISITION_UNIT_LEASE_RENEW,
    PATCH_UPLOAD,
    PATCH_APPROVED,
    PATCH_ROLLEDBACK,
    PATCH_REPLACED
}
