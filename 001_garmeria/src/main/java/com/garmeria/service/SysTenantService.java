package com.garmeria.service;

import com.garmeria.dto.CreateTenantDTO;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysTenantDTO;

import java.util.List;

public interface SysTenantService extends BaseService<SysTenantDTO> {

    /**
     * Creates a new tenant together with its admin and returns the new tenant ID.
     *
     * @param request tenant creation payload
     * @return created tenant ID
     */
    Long createTenantWithAdmin(CreateTenantDTO request);

    /**
     * Pages by tenantName and tenantCode; TenantManagementService.listTenants takes the same four
     * arguments under shorter names.
     */
    PageResult<List<SysTenantDTO>> page(Integer pageNum, Integer pageSize, String tenantName, String tenantCode);
}
