/*
 * Manages roles under /sys/api/roles: paged listing, CRUD, and the role's bindings to permissions,
 * users and data scope. Each handler delegates to RoleManagementService and wraps its result in
 * ApiResponse.ok. The binding writes run inside a Spring transaction opened at the controller
 * method and rolled back on any Exception, checked ones included, so every write the service makes
 * in that call commits or fails together. Two small payload classes unwrap the JSON bodies for
 * permission and user binding into plain id lists. The bean loads only in servlet applications
 * with the management-endpoints flag true or unset.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.RoleDataScopeDTO;
import com.garmeria.dto.SysRoleDTO;
import com.garmeria.dto.SysUserDTO;
import com.garmeria.service.RoleManagementService;

import java.util.List;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.transaction.annotation.Transactional;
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
@RequestMapping("/sys/api/roles")
public class RoleController {

    private final RoleManagementService roleManagementService;

    public RoleController(RoleManagementService roleManagementService) {
        this.roleManagementService = roleManagementService;
    }

    /**
     * Missing current and size default to 1 and 10; tenantId and keyword stay null when omitted,
     * leaving the service to decide whether null means no filter.
     */
    @GetMapping
    public ApiResponse<PageResult<List<SysRoleDTO>>> list(@RequestParam(defaultValue = "1") Integer current,
                                                          @RequestParam(defaultValue = "10") Integer size,
                                                          @RequestParam(required = false) Long tenantId,
                                                          @RequestParam(required = false) String keyword) {
        return ApiResponse.ok(roleManagementService.listRoles(current, size, tenantId, keyword));
    }

    /**
     * GET and POST share /{id}/users: this handler reads the users bound to the role, and
     * bindUsers below adds bindings.
     */
    @GetMapping("/{id}/users")
    public ApiResponse<List<SysUserDTO>> listUsers(@PathVariable Long id) {
        return ApiResponse.ok(roleManagementService.listUsersByRole(id));
    }

    @GetMapping("/{id}")
    public ApiResponse<SysRoleDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(roleManagementService.getRole(id));
    }

    @PostMapping
    @Log(value = "新增角色", type = "角色管理")
    public ApiResponse<Boolean> create(@RequestBody SysRoleDTO role) {
        return ApiResponse.ok(roleManagementService.createRole(role));
    }

    @PutMapping("/{id}")
    @Log(value = "修改角色", type = "角色管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysRoleDTO role) {
        return ApiResponse.ok(roleManagementService.updateRole(id, role));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除角色", type = "角色管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        return ApiResponse.ok(roleManagementService.deleteRole(id));
    }

    @GetMapping("/{id}/permissions")
    public ApiResponse<List<Long>> listRolePermissions(@PathVariable Long id) {
        return ApiResponse.ok(roleManagementService.listRolePermissions(id));
    }

    @GetMapping("/{id}/data-scope")
    public ApiResponse<RoleDataScopeDTO> getRoleDataScope(@PathVariable Long id) {
        return ApiResponse.ok(roleManagementService.getRoleDataScope(id));
    }

    @PostMapping("/{id}/permissions")
    @Transactional(rollbackFor = Exception.class)
    @Log(value = "修改角色权限", type = "角色管理")
    public ApiResponse<Boolean> saveRolePermissions(@PathVariable Long id, @RequestBody PermissionBindingPayload payload) {
        // Takes the permIds list from the body; a null payload or a missing permIds field reaches
        // the service as a null list, so the service's own rule decides what null means for the
        // role's permissions.
        List<Long> permissionIds = payload == null ? null : payload.getPermIds();
        return ApiResponse.ok(roleManagementService.saveRolePermissions(id, permissionIds));
    }

    @PostMapping("/{id}/data-scope")
    @Transactional(rollbackFor = Exception.class)
    @Log(value = "修改角色数据权限", type = "角色管理")
    public ApiResponse<Boolean> saveRoleDataScope(@PathVariable Long id, @RequestBody RoleDataScopeDTO payload) {
        return ApiResponse.ok(roleManagementService.saveRoleDataScope(id, payload));
    }

    @PostMapping("/{id}/users")
    @Log(value = "角色关联用户", type = "角色管理")
    @Transactional(rollbackFor = Exception.class)
    public ApiResponse<Boolean> bindUsers(@PathVariable Long id, @RequestBody UserBindingPayload payload) {
        // Unwraps the body the same way as saveRolePermissions: a body of {"userIds":[3,4]} passes
        // [3,4] for the role id, while an absent userIds field passes null.
        List<Long> userIds = payload == null ? null : payload.getUserIds();
        return ApiResponse.ok(roleManagementService.bindUsers(id, userIds));
    }

    /**
     * Removes one user from one role; both are named by the path, with id as the role and userId
     * as the user.
     */
    @DeleteMapping("/{id}/users/{userId}")
    @Log(value = "角色取消关联用户", type = "角色管理")
    @Transactional(rollbackFor = Exception.class)
    public ApiResponse<Boolean> unbindUser(@PathVariable Long id, @PathVariable Long userId) {
        return ApiResponse.ok(roleManagementService.unbindUser(id, userId));
    }

    @Data
    public static class PermissionBindingPayload {
        private List<Long> permIds;
    }

    @Data
    public static class UserBindingPayload {
        private List<Long> userIds;
    }
}
