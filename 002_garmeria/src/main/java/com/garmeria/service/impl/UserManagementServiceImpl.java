/*
 * Tenant-scoped user administration covers listing, reading, creating, updating and deleting
 * users, self-service profile and password changes, and role assignment. Most management methods
 * first resolve the caller's tenant through requireCurrentTenantId and then require either
 * platform-admin status or the target user's membership in that tenant (isUserInTenant) before
 * reading or writing. Tenant id 0 is treated as the platform context, which may work across
 * tenants. After a successful write, the tenants the user touches are collected, with 0 added for
 * platform admins, and each gets its auth version and usually its data-scope version invalidated
 * so permissions are recomputed.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.garmeria.common.exception.BusinessException;
import com.garmeria.common.exception.ErrorCodeEnum;
import com.garmeria.dto.BaseDTO;
import com.garmeria.dto.PasswordUpdateDTO;
import com.garmeria.dto.SysRoleDTO;
import com.garmeria.dto.SysTenantUserDTO;
import com.garmeria.dto.SysUserDTO;
import com.garmeria.dto.TokenResponse;
import com.garmeria.dto.UserProfile;
import com.garmeria.entity.SysUser;
import com.garmeria.entity.SysUserRole;
import com.garmeria.mapper.SysUserMapper;
import com.garmeria.mapper.SysUserRoleMapper;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.AuthVersionService;
import com.garmeria.service.DataScopeVersionService;
import com.garmeria.service.SysRoleService;
import com.garmeria.service.SysTenantUserService;
import com.garmeria.service.SysUserService;
import com.garmeria.service.UserManagementService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserManagementServiceImpl implements UserManagementService {

    private final SysUserService sysUserService;
    private final SysTenantUserService sysTenantUserService;
    private final SysRoleService sysRoleService;
    private final SysUserRoleMapper sysUserRoleMapper;
    private final SysUserMapper sysUserMapper;
    /**
     * Answers whether the caller is acting as platform admin or tenant admin, and gates most
     * cross-tenant access below.
     */
    private final AuthScopeService authScopeService;
    /**
     * Invalidated per user and tenant after any change to memberships, roles, admin flag or
     * password.
     */
    private final AuthVersionService authVersionService;
    private final DataScopeVersionService dataScopeVersionService;
    private final PasswordEncoder passwordEncoder;
    private final GarmeRiaUserProvider userProvider;
    private final GarmeRiaTenantProvider tenantProvider;

    /**
     * All collaborators are supplied by Spring constructor injection and never reassigned.
     */
    public UserManagementServiceImpl(
            SysUserService sysUserService,
            SysTenantUserService sysTenantUserService,
            SysRoleService sysRoleService,
            SysUserRoleMapper sysUserRoleMapper,
            SysUserMapper sysUserMapper,
            AuthScopeService authScopeService,
            AuthVersionService authVersionService,
            DataScopeVersionService dataScopeVersionService,
            PasswordEncoder passwordEncoder,
            GarmeRiaUserProvider userProvider,
            GarmeRiaTenantProvider tenantProvider) {
        this.sysUserService = sysUserService;
        this.sysTenantUserService = sysTenantUserService;
        this.sysRoleService = sysRoleService;
        this.sysUserRoleMapper = sysUserRoleMapper;
        this.sysUserMapper = sysUserMapper;
        this.authScopeService = authScopeService;
        this.authVersionService = authVersionService;
        this.dataScopeVersionService = dataScopeVersionService;
        this.passwordEncoder = passwordEncoder;
        this.userProvider = userProvider;
        this.tenantProvider = tenantProvider;
    }

    /**
     * Runs in one of two modes. With current tenant 0 and no tenantId, every user is listed and
     * roles come from all tenants. Otherwise one tenant is listed. Example: current 5 with
     * tenantId null lists tenant 5, current 5 with tenantId 7 throws, and current 0 with tenantId
     * 7 lists tenant 7. orgId is only applied in the single-tenant branch.
     */
    @Override
    public List<SysUserDTO> listUsers(Long tenantId, Long orgId) {
        Long currentTenantId = requireCurrentTenantId();
        // Stays null in the cross-tenant branch, which enrichUsers reads as "do not filter roles
        // by tenant".
        Long targetTenantId = null;

        List<SysUserDTO> users;
        // Platform tenant context can cross tenants only when no explicit tenant scope is requested.
        if (Long.valueOf(0L).equals(currentTenantId) && tenantId == null) {
            users = sysUserService.findAll();
        } else {
            // Any explicit tenant filter or normal tenant context must stay inside tenant scope.
            targetTenantId = tenantId != null ? tenantId : currentTenantId;
            if (!Long.valueOf(0L).equals(currentTenantId) && !currentTenantId.equals(targetTenantId)) {
                throw new IllegalArgumentException("禁止跨租户查看用户");
            }
            users = sysUserService.listUsersByTenant(targetTenantId, orgId);
        }

        enrichUsers(users, targetTenantId);
        return users;
    }

    /**
     * Mixes the stored user record with the caller's live context. The tenant comes from the
     * tenant provider, not the record, and the admin flags come from authScopeService.
     * hasPlatformAdminPrivilege reflects the stored flag while isPlatformAdmin reflects the
     * current context, so the two can differ.
     */
    @Override
    public UserProfile getCurrentUserProfile() {
        Long userId = userProvider.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException(ErrorCodeEnum.UNAUTHORIZED);
        }
        SysUserDTO user = sysUserService.getByIdIgnoreTenant(userId);
        if (user == null) {
            throw new IllegalArgumentException("User not found");
        }
        UserProfile profile = new UserProfile();
        boolean isCurrentPlatformAdmin = authScopeService.isCurrentPlatformAdmin();
        boolean isCurrentTenantAdmin = authScopeService.isCurrentTenantAdmin();
        profile.setUserId(user.getUserId());
        profile.setTenantId(tenantProvider.getCurrentTenantId());
        profile.setUsername(user.getUsername());
        profile.setDisplayName(user.getDisplayName());
        profile.setEmail(user.getEmail());
        profile.setPhone(user.getPhone());
        profile.setAvatarUrl(user.getAvatarUrl());
        profile.setStatus(user.getStatus());
        // admin is true when either admin scope applies in the current context.
        profile.setAdmin(isCurrentPlatformAdmin || isCurrentTenantAdmin);
        profile.setIsPlatformAdmin(isCurrentPlatformAdmin);
        profile.setIsTenantAdmin(isCurrentTenantAdmin);
        profile.setHasPlatformAdminPrivilege(Boolean.TRUE.equals(user.getIsPlatformAdmin()));
        profile.setPwdResetRequired(user.getPwdResetRequired());
        return profile;
    }

    /**
     * Platform admins may read any user, while others must share the current tenant. The returned
     * memberships cover every tenant of the user, not only the caller's.
     */
    @Override
    public SysUserDTO getUser(Long userId) {
        Long currentTenantId = requireCurrentTenantId();
        // User detail cannot bypass tenant membership unless the caller is a platform admin.
        if (!authScopeService.isCurrentPlatformAdmin() && !isUserInTenant(userId, currentTenantId)) {
            throw new IllegalArgumentException("禁止跨租户查看用户");
        }
        SysUserDTO user = sysUserService.getByIdIgnoreTenant(userId);
        if (user != null) {
            user.setMemberships(sysTenantUserService.listByUserId(userId));
        }
        return user;
    }

    /**
     * Memberships are constrained and the password hashed before the insert. The id is resolved
     * afterwards because syncMemberships needs it. Being transactional, any exception after the
     * insert rolls the new user back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean createUser(SysUserDTO user) {
        Long currentTenantId = requireCurrentTenantId();
        constrainMembershipsForTenant(user, currentTenantId, true);
        encodePasswordIfPresent(user);
        boolean saved = sysUserService.create(user);
        if (!saved) {
            return false;
        }
        Long userId = resolveUserId(user);
        if (userId == null) {
            // Throwing here, inside the transaction, undoes the insert that just succeeded.
            throw new IllegalArgumentException("用户创建成功但未获取到用户ID");
        }
        user.setUserId(userId);
        sysTenantUserService.syncMemberships(userId, user.getMemberships());
        return true;
    }

    /**
     * Affected tenants are gathered before memberships are rewritten or synced. The set therefore
     * includes tenants the user is leaving and the tenant ids exactly as the caller sent them.
     * Example: a tenant-5 admin sends a membership for tenant 7, so 7 plus the user's current
     * tenants are invalidated while the membership itself is stored under 5.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateUser(Long userId, SysUserDTO user) {
        Long currentTenantId = requireCurrentTenantId();
        user.setUserId(userId);
        // Loaded mainly to learn the previous platform-admin flag, so losing the flag still
        // invalidates tenant 0.
        SysUserDTO existingUser = sysUserService.getByIdIgnoreTenant(userId);
        if (existingUser == null) {
            throw new IllegalArgumentException("用户不存在");
        }
        // Tenant admins can only update users that already belong to the current tenant.
        if (!authScopeService.isCurrentPlatformAdmin() && !isUserInTenant(userId, currentTenantId)) {
            throw new IllegalArgumentException("禁止跨租户修改用户");
        }
        Set<Long> affectedTenantIds = collectAffectedTenantIds(
                userId,
                user.getMemberships(),
                existingUser.getIsPlatformAdmin(),
                user.getIsPlatformAdmin());
        // With createIfMissing false, an empty or absent membership list is passed through
        // unchanged instead of being replaced by the current tenant.
        constrainMembershipsForTenant(user, currentTenantId, false);
        encodePasswordIfPresent(user);
        boolean updated = sysUserService.update(user);
        if (updated) {
            // Clear auth/data-scope caches for all impacted tenants.
            sysTenantUserService.syncMemberships(userId, user.getMemberships());
            invalidateUserAuthContexts(userId, affectedTenantIds);
        }
        return updated;
    }

    /**
     * A missing user returns false before the tenant check. Affected tenants are read before
     * deletion, while the memberships are still there. The after-flag is passed as false because
     * only the previous platform-admin status matters for a deleted user.
     */
    @Override
    public boolean deleteUser(Long userId) {
        Long currentTenantId = requireCurrentTenantId();
        SysUserDTO existingUser = sysUserService.getByIdIgnoreTenant(userId);
        if (existingUser == null) {
            return false;
        }
        // Tenant admins can only delete users that already belong to the current tenant.
        if (!authScopeService.isCurrentPlatformAdmin() && !isUserInTenant(userId, currentTenantId)) {
            throw new IllegalArgumentException("禁止跨租户删除用户");
        }
        Set<Long> affectedTenantIds = collectAffectedTenantIds(userId, null, existingUser.getIsPlatformAdmin(), false);
        boolean deleted = sysUserService.deleteById(userId);
        if (deleted) {
            invalidateUserAuthContexts(userId, affectedTenantIds);
        }
        return deleted;
    }

    /**
     * Only display name, email, phone and avatar are copied onto the loaded record. Username,
     * status, admin flags and tenant memberships cannot be changed through this path, and no auth
     * context is invalidated.
     */
    @Override
    public boolean updateCurrentUserProfile(SysUserDTO user) {
        Long userId = userProvider.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException(ErrorCodeEnum.UNAUTHORIZED);
        }
        SysUserDTO existing = sysUserService.getByIdIgnoreTenant(userId);
        if (existing == null) {
            throw new IllegalArgumentException("用户不存在");
        }
        existing.setDisplayName(user.getDisplayName());
        existing.setEmail(user.getEmail());
        existing.setPhone(user.getPhone());
        existing.setAvatarUrl(user.getAvatarUrl());
        return sysUserService.update(existing);
    }

    /**
     * The old password must match the stored hash before the new one is encoded. On success the
     * reset-required flag is cleared and auth is invalidated in every tenant the user can sign
     * into, plus tenant 0 for platform admins. Data-scope versions are left alone because
     * memberships and roles do not change.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateCurrentUserPassword(PasswordUpdateDTO passwordUpdateDTO) {
        Long userId = userProvider.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException(ErrorCodeEnum.UNAUTHORIZED);
        }
        if (passwordUpdateDTO == null) {
            throw new IllegalArgumentException("Password update payload is required");
        }
        String oldPassword = passwordUpdateDTO.getOldPassword();
        String newPassword = passwordUpdateDTO.getNewPassword();
        if (oldPassword == null || oldPassword.isBlank()) {
            throw new IllegalArgumentException("Current password is required");
        }
        if (newPassword == null || newPassword.isBlank()) {
            throw new IllegalArgumentException("New password is required");
        }

        SysUser existing = sysUserMapper.selectByIdIgnoreTenant(userId);
        if (existing == null) {
            throw new IllegalArgumentException("User not found");
        }
        if (!passwordEncoder.matches(oldPassword, existing.getPasswordHash())) {
            throw new IllegalArgumentException("Current password is incorrect");
        }

        // A fresh entity carries only the id, new hash and flag. Under MyBatis-Plus's default
        // field strategy, updateById writes only non-null fields, so other columns are kept.
        SysUser update = new SysUser();
        update.setUserId(userId);
        update.setPasswordHash(passwordEncoder.encode(newPassword));
        // Clear reset-on-login flag after a successful self-service password change.
        update.setPwdResetRequired(0);
        // updateById returns the affected row count, so 0 means nothing was written and no
        // invalidation happens.
        boolean updated = sysUserMapper.updateById(update) > 0;
        if (!updated) {
            return false;
        }
        // The tenant list is looked up by username, the same lookup that feeds sign-in tenant
        // choices. Null tenant ids are dropped.
        Set<Long> tenantIds = sysUserMapper.selectTenantsByUsername(existing.getUsername()).stream()
                .map(TokenResponse.TenantInfo::getTenantId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (Boolean.TRUE.equals(existing.getIsPlatformAdmin())) {
            tenantIds.add(0L);
        }
        for (Long tenantId : tenantIds) {
            authVersionService.invalidateUserTenantAuth(userId, tenantId);
        }
        return true;
    }

    /**
     * Platform admins see role ids from all tenants. Everyone else sees only rows in the current
     * tenant. Rows with a null role id are skipped.
     */
    @Override
    public List<Long> listUserRoles(Long userId) {
        Long currentTenantId = requireCurrentTenantId();
        // Role queries must not expose another tenant's role assignments.
        if (!authScopeService.isCurrentPlatformAdmin() && !isUserInTenant(userId, currentTenantId)) {
            throw new IllegalArgumentException("禁止跨租户查看用户角色");
        }
        QueryWrapper<SysUserRole> query = new QueryWrapper<SysUserRole>().eq("user_id", userId);
        if (!authScopeService.isCurrentPlatformAdmin()) {
            query.eq("tenant_id", currentTenantId);
        }
        List<SysUserRole> rows = sysUserRoleMapper.selectList(query);
        List<Long> roleIds = new ArrayList<>();
        for (SysUserRole row : rows) {
            if (row.getRoleId() != null) {
                roleIds.add(row.getRoleId());
            }
        }
        return roleIds;
    }

    /**
     * Replaces the user's role set within the caller's scope. Every role is validated before
     * anything is deleted, so one bad id throws with no change. The method is also transactional.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveUserRoles(Long userId, List<Long> roleIds) {
        Long currentTenantId = requireCurrentTenantId();
        // Tenant admins can only grant roles inside their current tenant and only to belonging users.
        if (!authScopeService.isCurrentPlatformAdmin() && !isUserInTenant(userId, currentTenantId)) {
            throw new IllegalArgumentException("禁止跨租户分配角色");
        }
        // A null list becomes empty, which clears roles in scope. Example: [3, null, 3, 4] becomes
        // [3, 4].
        List<Long> normalizedRoleIds = roleIds == null
                ? List.of()
                : roleIds.stream().filter(Objects::nonNull).distinct().toList();
        List<SysRoleDTO> rolesToBind = new ArrayList<>();
        for (Long roleId : normalizedRoleIds) {
            SysRoleDTO role = sysRoleService.findById(roleId);
            if (role == null || role.getRoleId() == null || role.getTenantId() == null) {
                throw new IllegalArgumentException("角色不存在: " + roleId);
            }
            Long roleTenantId = role.getTenantId();
            // Non-platform admins cannot bind roles from another tenant.
            if (!authScopeService.isCurrentPlatformAdmin() && !currentTenantId.equals(roleTenantId)) {
                throw new IllegalArgumentException("禁止跨租户分配角色: " + roleId);
            }
            // Applies to platform admins too: a role can only be bound in a tenant where the user
            // has a membership.
            if (!isUserInTenant(userId, roleTenantId)) {
                // The user must be a member of the role's tenant.
                throw new IllegalArgumentException("用户不属于角色所在租户: " + roleTenantId);
            }
            rolesToBind.add(role);
        }

        QueryWrapper<SysUserRole> scopeQuery = new QueryWrapper<SysUserRole>()
                .eq("user_id", userId);
        if (!authScopeService.isCurrentPlatformAdmin()) {
            scopeQuery.eq("tenant_id", currentTenantId);
        }
        List<SysUserRole> existingRows = sysUserRoleMapper.selectList(scopeQuery);
        Set<Long> affectedTenantIds = new HashSet<>();
        for (SysUserRole row : existingRows) {
            if (row.getTenantId() != null) {
                affectedTenantIds.add(row.getTenantId());
            }
        }
        for (SysRoleDTO role : rolesToBind) {
            if (role.getTenantId() != null) {
                affectedTenantIds.add(role.getTenantId());
            }
        }
        // Tenants to clear are those of the existing rows in scope plus those of the new roles.
        // Example: a platform admin saves one tenant-2 role for a user with rows in tenants 1 and
        // 2, so both are cleared and only the tenant-2 row is reinserted.
        Set<Long> deleteTenantIds = existingRows.stream()
                .map(SysUserRole::getTenantId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        rolesToBind.stream()
                .map(BaseDTO::getTenantId)
                .filter(Objects::nonNull)
                .forEach(deleteTenantIds::add);
        // Adding the current tenant lets an empty list still clear a tenant admin's own tenant
        // even when no rows were found.
        if (!authScopeService.isCurrentPlatformAdmin()) {
            deleteTenantIds.add(currentTenantId);
        }
        for (Long tenantId : deleteTenantIds) {
            sysUserRoleMapper.physicalDeleteByUserIdAndTenantId(userId, tenantId);
        }
        for (SysRoleDTO role : rolesToBind) {
            SysUserRole item = new SysUserRole();
            item.setTenantId(role.getTenantId());
            item.setUserId(userId);
            item.setRoleId(role.getRoleId());
            sysUserRoleMapper.insert(item);
        }
        // Runs after inserts so rebuilt auth and data-scope contexts see the new role rows.
        for (Long tenantId : affectedTenantIds) {
            authVersionService.invalidateUserTenantAuth(userId, tenantId);
            dataScopeVersionService.invalidateTenantScope(tenantId);
        }
        return true;
    }

    /**
     * For each user, all memberships are attached. Role rows are filtered by targetTenantId when
     * it is set, then resolved one by one through findById, and roles that no longer resolve are
     * dropped. Users without role rows keep their roles unset rather than getting an empty list.
     */
    private void enrichUsers(List<SysUserDTO> users, Long targetTenantId) {
        if (users == null || users.isEmpty()) {
            return;
        }
        for (SysUserDTO user : users) {
            user.setMemberships(sysTenantUserService.listByUserId(user.getUserId()));
            QueryWrapper<SysUserRole> roleQuery = new QueryWrapper<SysUserRole>().eq("user_id", user.getUserId());
            if (targetTenantId != null) {
                roleQuery.eq("tenant_id", targetTenantId);
            }
            List<SysUserRole> userRoles = sysUserRoleMapper.selectList(roleQuery);
            if (userRoles == null || userRoles.isEmpty()) {
                continue;
            }
            List<Long> roleIds = userRoles.stream()
                    .map(SysUserRole::getRoleId)
                    .filter(Objects::nonNull)
                    .toList();
            user.setRoles(roleIds.stream()
                    .map(sysRoleService::findById)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Tenant 0 keeps memberships as sent. In any other tenant, supplied memberships are rewritten
     * to that tenant. When none are supplied, a create gets one membership in the current tenant,
     * while an update keeps the list as is. Example: a tenant-5 create with no memberships ends
     * with [{tenantId 5}].
     */
    private void constrainMembershipsForTenant(SysUserDTO user, Long currentTenantId, boolean createIfMissing) {
        // The platform tenant context may manage memberships across all tenants.
        if (Long.valueOf(0L).equals(currentTenantId)) {
            return;
        }
        if (user.getMemberships() != null && !user.getMemberships().isEmpty()) {
            // Force memberships into the current tenant so create/update cannot leak to another tenant.
            user.getMemberships().forEach(item -> item.setTenantId(currentTenantId));
            return;
        }
        if (!createIfMissing) {
            return;
        }
        List<SysTenantUserDTO> memberships = new ArrayList<>();
        SysTenantUserDTO membership = new SysTenantUserDTO();
        membership.setTenantId(currentTenantId);
        memberships.add(membership);
        user.setMemberships(memberships);
    }

    /**
     * An empty string is skipped like null. The hash replaces the plain text in the DTO, so this
     * must run only once per request or the hash itself would be hashed.
     */
    private void encodePasswordIfPresent(SysUserDTO user) {
        // Allow null password on updates to skip password reset
        if (user.getPassword() != null && !user.getPassword().isEmpty()) {
            user.setPassword(passwordEncoder.encode(user.getPassword()));
        }
    }

    /**
     * Prefers an id the insert filled in. Otherwise it looks the user up by username across
     * tenants. It returns null if no username was given or nothing was found.
     */
    private Long resolveUserId(SysUserDTO user) {
        if (user.getUserId() != null) {
            return user.getUserId();
        }
        if (user.getUsername() == null || user.getUsername().isEmpty()) {
            return null;
        }
        SysUser savedUser = sysUserMapper.selectByUsernameIgnoreTenant(user.getUsername());
        return savedUser == null ? null : savedUser.getUserId();
    }

    /**
     * A null user or tenant counts as not a member. Otherwise it scans all of the user's
     * memberships for a matching tenant id.
     */
    private boolean isUserInTenant(Long userId, Long tenantId) {
        if (userId == null || tenantId == null) {
            return false;
        }
        return sysTenantUserService.listByUserId(userId).stream()
                .anyMatch(item -> tenantId.equals(item.getTenantId()));
    }

    /**
     * Returns the union of current membership tenants, requested membership tenants, and 0 if the
     * user was or becomes platform admin. Example: current {1,2}, requested {2,3}, after-flag true
     * gives {0,1,2,3}.
     */
    private Set<Long> collectAffectedTenantIds(
            Long userId,
            List<SysTenantUserDTO> requestedMemberships,
            Boolean beforePlatformAdmin,
            Boolean afterPlatformAdmin) {
        Set<Long> tenantIds = new HashSet<>();
        if (userId != null) {
            sysTenantUserService.listByUserId(userId).stream()
                    .map(BaseDTO::getTenantId)
                    .filter(Objects::nonNull)
                    .forEach(tenantIds::add);
        }
        if (requestedMemberships != null) {
            requestedMemberships.stream()
                    .map(BaseDTO::getTenantId)
                    .filter(Objects::nonNull)
                    .forEach(tenantIds::add);
        }
        if (Boolean.TRUE.equals(beforePlatformAdmin) || Boolean.TRUE.equals(afterPlatformAdmin)) {
            tenantIds.add(0L);
        }
        return tenantIds;
    }

    /**
     * For each tenant, it bumps the user's auth version and the whole tenant's data-scope version.
     * An empty set or null user does nothing.
     */
    private void invalidateUserAuthContexts(Long userId, Set<Long> tenantIds) {
        if (userId == null || tenantIds == null || tenantIds.isEmpty()) {
            return;
        }
        for (Long tenantId : tenantIds) {
            authVersionService.invalidateUserTenantAuth(userId, tenantId);
            dataScopeVersionService.invalidateTenantScope(tenantId);
        }
    }

    /**
     * Only null is rejected. Tenant 0 is valid and selects the platform context elsewhere.
     */
    private Long requireCurrentTenantId() {
        Long currentTenantId = tenantProvider.getCurrentTenantId();
        if (currentTenantId == null) {
            throw new IllegalArgumentException("Tenant ID required");
        }
        return currentTenantId;
    }
}
