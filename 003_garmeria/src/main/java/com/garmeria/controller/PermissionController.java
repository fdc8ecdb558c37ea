/*
 * Serves permission records as flat lists and as PermissionNode trees under /sys/api/permissions,
 * both for all permissions and for the caller's own set via the /me routes, plus single-record
 * CRUD. Every handler is a one-line delegation to PermissionManagementService, with the result
 * wrapped by ApiResponse.ok. No user argument is passed, so the service resolves which caller
 * counts as "me". The bean exists only in servlet applications with the management-endpoints flag
 * true or unset.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.PermissionNode;
import com.garmeria.dto.SysPermissionDTO;
import com.garmeria.service.PermissionManagementService;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(prefix = "garmeria.web", name = "management-endpoints-enabled", havingValue = "true", matchIfMissing = true)
@RequestMapping("/sys/api/permissions")
public class PermissionController {

    private final PermissionManagementService permissionManagementService;

    public PermissionController(PermissionManagementService permissionManagementService) {
        this.permissionManagementService = permissionManagementService;
    }

    @GetMapping
    public ApiResponse<List<SysPermissionDTO>> list() {
        return ApiResponse.ok(permissionManagementService.listPermissions());
    }

    /**
     * Spring prefers the literal segment me over the /{id} pattern, so this request is never
     * routed to get with a non-numeric id.
     */
    @GetMapping("/me")
    public ApiResponse<List<SysPermissionDTO>> myPermissions() {
        return ApiResponse.ok(permissionManagementService.myPermissions());
    }

    @GetMapping("/tree")
    public ApiResponse<List<PermissionNode>> tree() {
        return ApiResponse.ok(permissionManagementService.permissionTree());
    }

    @GetMapping("/tree/me")
    public ApiResponse<List<PermissionNode>> myTree() {
        return ApiResponse.ok(permissionManagementService.myPermissionTree());
    }

    /**
     * Reached by paths other than /me and /tree; the id must convert to Long, otherwise Spring
     * rejects the request before the service runs.
     */
    @GetMapping("/{id}")
    public ApiResponse<SysPermissionDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(permissionManagementService.getPermission(id));
    }

    @PostMapping
    @Log(value = "新增权限", type = "权限管理")
    public ApiResponse<Boolean> create(@RequestBody SysPermissionDTO permission) {
        return ApiResponse.ok(permissionManagementService.createPermission(permission));
    }

    /**
     * The path id goes to the service as a separate argument and the body is passed untouched, so
     * reconciling it with any id inside the body is left to updatePermission.
     */
    @PutMapping("/{id}")
    @Log(value = "修改权限", type = "权限管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysPermissionDTO permission) {
        return ApiResponse.ok(permissionManagementService.updatePermission(id, permission));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除权限", type = "权限管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        return ApiResponse.ok(permissionManagementService.deletePermission(id));
    }
}
