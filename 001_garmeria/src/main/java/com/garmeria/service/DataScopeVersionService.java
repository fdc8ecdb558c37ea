/*
 * Reads or invalidates a per-tenant version number for data scopes.
 */
package com.garmeria.service;

public interface DataScopeVersionService {

    long getVersion(Long tenantId);

    void invalidateTenantScope(Long tenantId);
}
