/*
 * Exposes tenant administration by forwarding each call to SysTenantService; only updateTenant
 * touches its input, stamping the path id onto the DTO before delegating, so paging, lookup,
 * creation with an admin account and deletion behave exactly as that service defines them.
 */
package com.garmeria.service.impl;

import com.garmeria.dto.CreateTenantDTO;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysTenantDTO;
import com.garmeria.service.SysTenantService;
import com.garmeria.service.TenantManagementService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 租户管理服务实现类
 * 直接委托给底层的 SysTenantService。
 */
@Service
public class TenantManagementServiceImpl implements TenantManagementService {

    private final SysTenantService sysTenantService;

    public TenantManagementServiceImpl(SysTenantService sysTenantService) {
        this.sysTenantService = sysTenantService;
    }

    @Override
    public PageResult<List<SysTenantDTO>> listTenants(Integer current, Integer size, String name, String code) {
        return sysTenantService.page(current, size, name, code);
    }

    @Override
    public SysTenantDTO getTenant(Long tenantId) {
        return sysTenantService.findById(tenantId);
    }

    @Override
    public Long createTenant(CreateTenantDTO tenant) {
        return sysTenantService.createTenantWithAdmin(tenant);
    }

    @Override
    public boolean updateTenant(Long tenantId, SysTenantDTO tenant) {
        // The id argument overwrites any id carried in the DTO, so the row updated is the one
        // named by tenantId; the caller's DTO object is modified in place.
        tenant.setId(tenantId);
        return sysTenantService.update(tenant);
    }

    @Override
    public boolean deleteTenant(Long tenantId) {
        return sysTenantService.deleteById(tenantId);
    }
}
