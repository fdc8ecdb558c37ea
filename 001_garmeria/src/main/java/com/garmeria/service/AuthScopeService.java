/*
 * Checks platform and tenant admin status for the caller or a given user.
 */
package com.garmeria.service;

public interface AuthScopeService {

    boolean isCurrentPlatformAdmin();

    boolean isCurrentTenantAdmin();

    boolean isTenantAdmin(Long userId, Long tenantId);
}
