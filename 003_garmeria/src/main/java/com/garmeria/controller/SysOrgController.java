/*
 * Exposes organizations under /sys/api/orgs: the list route returns them from
 * SysOrgService.listTree, optionally for one tenant, alongside single-record get, create, update
 * and delete. Each handler forwards to the service and wraps the result in ApiResponse.ok. It
 * loads only in servlet applications with the management-endpoints flag true or missing.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.SysOrgDTO;
import com.garmeria.service.SysOrgService;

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
@RequestMapping("/sys/api/orgs")
public class SysOrgController {

    private final SysOrgService sysOrgService;

    public SysOrgController(SysOrgService sysOrgService) {
        this.sysOrgService = sysOrgService;
    }

    /**
     * tenantId is optional; when it is omitted the service receives null, and its listTree rule
     * decides which organizations are returned.
     */
    @GetMapping
    public ApiResponse<List<SysOrgDTO>> list(@RequestParam(required = false) Long tenantId) {
        return ApiResponse.ok(sysOrgService.listTree(tenantId));
    }

    @GetMapping("/{id}")
    public ApiResponse<SysOrgDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(sysOrgService.findById(id));
    }

    @PostMapping
    @Log(value = "新增组织", type = "组织管理")
    public ApiResponse<Boolean> create(@RequestBody SysOrgDTO org) {
        return ApiResponse.ok(sysOrgService.create(org));
    }

    @PutMapping("/{id}")
    @Log(value = "修改组织", type = "组织管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysOrgDTO org) {
        // Copies the path id onto the body so the service updates the organization named in the
        // URL; a PUT to /7 whose body says id 3 updates 7.
        org.setId(id);
        return ApiResponse.ok(sysOrgService.update(org));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除组织", type = "组织管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        // The service's Boolean is returned unchanged, so a false result still comes back wrapped
        // by ApiResponse.ok rather than as an error.
        return ApiResponse.ok(sysOrgService.deleteById(id));
    }
}
