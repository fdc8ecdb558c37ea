/*
 * Exposes REST endpoints under /sys/api/users for user CRUD, for the caller's own profile and
 * password, and for a user's role bindings. Each endpoint delegates to UserManagementService and
 * wraps the result in ApiResponse.ok. Endpoints that act on the current user (/me, /profile,
 * /password) take no id and leave identifying the caller to the service. Role binding is the one
 * call run inside a transaction opened at the controller, with its body unpacked from the nested
 * RoleBindingPayload type. The bean exists only in a servlet web application where
 * garmeria.web.management-endpoints-enabled is true or unset.
 */
package com.garmeria.controller;

import com.garmeria.common.ApiResponse;
import com.garmeria.common.annotation.Log;
import com.garmeria.dto.PasswordUpdateDTO;
import com.garmeria.dto.SysUserDTO;
import com.garmeria.dto.UserProfile;
import com.garmeria.service.UserManagementService;

import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@RequestMapping("/sys/api/users")
public class UserController {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    private final UserManagementService userManagementService;

    public UserController(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }

    @GetMapping
    public ApiResponse<List<SysUserDTO>> list(@RequestParam(required = false) Long tenantId,
                                              @RequestParam(required = false) Long orgId) {
        // Both filters are optional and reach the service as null when omitted, so the service
        // decides what an unfiltered listing returns.
        return ApiResponse.ok(userManagementService.listUsers(tenantId, orgId));
    }

    @GetMapping("/me")
    public ApiResponse<UserProfile> me() {
        // Spring prefers the literal /me path over the /{id} pattern, so GET /me is routed here
        // and never parsed as a Long id.
        return ApiResponse.ok(userManagementService.getCurrentUserProfile());
    }

    @GetMapping("/{id}")
    public ApiResponse<SysUserDTO> get(@PathVariable Long id) {
        return ApiResponse.ok(userManagementService.getUser(id));
    }

    @PostMapping
    @Log(value = "新增用户", type = "用户管理")
    public ApiResponse<Boolean> create(@RequestBody SysUserDTO user) {
        return ApiResponse.ok(userManagementService.createUser(user));
    }

    @PutMapping("/{id}")
    @Log(value = "修改用户", type = "用户管理")
    public ApiResponse<Boolean> update(@PathVariable Long id, @RequestBody SysUserDTO user) {
        // The path id and the body are passed separately, so whether an id inside the SysUserDTO
        // is ignored or checked is up to updateUser.
        return ApiResponse.ok(userManagementService.updateUser(id, user));
    }

    @DeleteMapping("/{id}")
    @Log(value = "删除用户", type = "用户管理")
    public ApiResponse<Boolean> delete(@PathVariable Long id) {
        return ApiResponse.ok(userManagementService.deleteUser(id));
    }

    @PutMapping("/profile")
    @Log(value = "修改个人资料", type = "用户管理")
    public ApiResponse<Boolean> updateProfile(@RequestBody SysUserDTO user) {
        // PUT /profile and PUT /password are literal paths and win over PUT /{id}; they change the
        // current user rather than a user named in the URL.
        return ApiResponse.ok(userManagementService.updateCurrentUserProfile(user));
    }

    @PutMapping("/password")
    @Log(value = "修改密码", type = "用户管理")
    public ApiResponse<Boolean> updatePassword(@RequestBody PasswordUpdateDTO dto) {
        return ApiResponse.ok(userManagementService.updateCurrentUserPassword(dto));
    }

    @GetMapping("/{id}/roles")
    public ApiResponse<List<Long>> listUserRoles(@PathVariable Long id) {
        return ApiResponse.ok(userManagementService.listUserRoles(id));
    }

    @PostMapping("/{id}/roles")
    @Transactional(rollbackFor = Exception.class)
    @Log(value = "修改用户角色", type = "用户管理")
    public ApiResponse<Boolean> saveUserRoles(@PathVariable Long id, @RequestBody RoleBindingPayload payload) {
        // rollbackFor = Exception.class makes the transaction roll back on checked exceptions as
        // well, so role changes written by saveUserRoles are undone if it throws anything. A
        // missing body leaves payload null, and null roleIds is then handed to the service rather
        // than rejected here.
        List<Long> roleIds = payload == null ? null : payload.getRoleIds();
        return ApiResponse.ok(userManagementService.saveUserRoles(id, roleIds));
    }

    @Data
    public static class RoleBindingPayload {
        private List<Long> roleIds;
    }
}
