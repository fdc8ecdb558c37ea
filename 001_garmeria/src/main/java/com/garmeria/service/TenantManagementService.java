/*
 * Declares tenant administration without extending the generic base: paging by name and code,
 * lookup by id, creation returning a Long id, and update and delete by id.
 */
package com.garmeria.service;

import com.garmeria.dto.CreateTenantDTO;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysTenantDTO;

import java.util.List;

public interface TenantManagementService {

    PageResult<List<SysTenantDTO>> listTenants(Integer pageNum, Integer pageSize, String name, String code);

    SysTenantDTO getTenant(Long id);

    Long createTenant(CreateTenantDTO tenant);

    boolean updateTenant(Long id, SysTenantDTO tenant);

    boolean deleteTenant(Long id);
}
