/*
 * Caches auth-check responses keyed by user, tenant and a version number, with read, store and
 * evict by that same triple.
 */
package com.garmeria.service;

import com.garmeria.dto.InternalAuthCheckResponse;

public interface AuthContextCacheService {

    InternalAuthCheckResponse getValidAuthContext(Long userId, Long tenantId, long version);

    void cacheValidAuthContext(Long userId, Long tenantId, long version, InternalAuthCheckResponse response);

    void evictAuthContext(Long userId, Long tenantId, long version);
}
