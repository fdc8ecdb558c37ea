/*
 * Extends the CRUD contract with membership lookup by user, a single save by user, tenant and org,
 * and syncing a membership list.
 */
package com.garmeria.service;

import com.garmeria.dto.SysTenantUserDTO;

import java.util.List;

public interface SysTenantUserService extends BaseService<SysTenantUserDTO> {

    List<SysTenantUserDTO> listByUserId(Long userId);

    void saveTenantUser(Long userId, Long tenantId, Long orgId);

    void syncMemberships(Long userId, List<SysTenantUserDTO> memberships);
}
