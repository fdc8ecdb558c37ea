/*
 * Tracks a version per user and tenant, with invalidation for one user or a batch.
 */
package com.garmeria.service;

import java.util.Collection;

public interface AuthVersionService {

    long getVersion(Long userId, Long tenantId);

    void invalidateUserTenantAuth(Long userId, Long tenantId);

    void invalidateUsersTenantAuth(Collection<Long> userIds, Long tenantId);
}
