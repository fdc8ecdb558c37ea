/*
 * Answers whether the current user is a platform or tenant admin. The platform flag comes straight
 * from the injected user provider; the tenant flag comes from the LoginUser when Spring Security
 * holds one, and otherwise from a database role count for the ids the providers report.
 */
package com.garmeria.service.impl;

import com.garmeria.mapper.SysUserRoleMapper;
import com.garmeria.security.LoginUser;
import com.garmeria.service.AuthScopeService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * 当前用户的平台管理员 / 租户管理员身份判断。
 */
@Service
public class AuthScopeServiceImpl implements AuthScopeService {

    private final SysUserRoleMapper sysUserRoleMapper;
    private final GarmeRiaUserProvider userProvider;
    private final GarmeRiaTenantProvider tenantProvider;

    public AuthScopeServiceImpl(SysUserRoleMapper sysUserRoleMapper,
                                GarmeRiaUserProvider userProvider,
                                GarmeRiaTenantProvider tenantProvider) {
        this.sysUserRoleMapper = sysUserRoleMapper;
        this.userProvider = userProvider;
        this.tenantProvider = tenantProvider;
    }

    @Override
    public boolean isCurrentPlatformAdmin() {
        // The result depends on which GarmeRiaUserProvider is injected; the header-based one
        // always answers false.
        return userProvider.isPlatformAdmin();
    }

    @Override
    public boolean isCurrentTenantAdmin() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The flag carried by LoginUser is used as is, with no database query, so it reflects the
        // state when that principal was built.
        if (authentication != null && authentication.getPrincipal() instanceof LoginUser loginUser) {
            return loginUser.isTenantAdmin();
        }
        return isTenantAdmin(userProvider.getCurrentUserId(), tenantProvider.getCurrentTenantId());
    }

    @Override
    public boolean isTenantAdmin(Long userId, Long tenantId) {
        // A missing user or tenant means no admin, without querying.
        if (userId == null || tenantId == null) {
            return false;
        }
        Long count = sysUserRoleMapper.countTenantAdminRole(userId, tenantId);
        // A null count is treated as zero; any positive count of tenant-admin roles means admin.
        return count != null && count > 0;
    }
}
