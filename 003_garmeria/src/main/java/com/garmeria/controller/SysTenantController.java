/*
 * Exposes REST endpoints under /sys/api/tenants that pass tenant listing, lookup, creation, update
 * and deletion straight to TenantManagementService and wrap each result in ApiResponse.ok.
 * Creation takes a CreateTenantDTO, while update takes a SysTenantDTO. Update and delete identify
 * the tenant only by the path id. The bean exists only in a servlet web application where
 * garmeria.web.management-endpoints-enabled is true or unset.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.CreateTenantDTO;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysTenantDTO;
import com.garmeria.service.TenantManagementService;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api/tenants")
public class SysTenantController {

    private final TenantManagementService tenantManagementService;

    public SysTenantController(TenantManagementService tenantManagementService) {
        this.tenantManagementService = tenantManagementService;
    }

    @GetMapping
    public ApiResponse<PageResult<List<SysTenantDTO>>> list(@RequestParam(defaultValue = "1") Integer current,
                                                            @RequestParam(defaultValue = "10") Integer size,
                                                            @RequestParam(required = false) String name,
                                                            @RequestParam(required = false) String code) {
        // Paging falls back to page 1 with 10 rows when current or size is absent. For example,
        // GET /sys/api/tenants?name=x calls listTenants(1, 10, "x", null), since name and code are
        // optional filters that arrive as null when omitted.
        return ApiResponse.ok(tenantManagementService.listTenants(current, size, name, code));
    }

    @GetMapping("/{id}")
    public ApiResponse<SysTenantDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(tenantManagementService.getTenant(id));
    }

    @PostMapping
    @Log(value = "新增租户", type = "租户管理")
    public ApiResponse<Long> create(@RequestBody CreateTenantDTO tenantDto) {
        // Unlike the other writes, the response carries the Long returned by createTenant rather
        // than a Boolean flag.
        return ApiResponse.ok(tenantManagementService.createTenant(tenantDto));
    }

    @PutMapping("/{id}")
    @Log(value = "修改租户", type = "租户管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysTenantDTO tenant) {
        // The id is passed separately from the body, which leaves it to the service to reconcile
        // the path id with any id inside the SysTenantDTO.
        return ApiResponse.ok(tenantManagementService.updateTenant(id, tenant));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除租户", type = "租户管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        return ApiResponse.ok(tenantManagementService.deleteTenant(id));
    }
}
