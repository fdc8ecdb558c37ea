/*
 * Checks a permission code against the LoginUser in the Spring Security context; platform admins
 * pass every non-blank check.
 */
package com.garmeria.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * 权限校验服务：判断当前登录用户是否拥有指定权限码。
 */
@Service("ss")
public class PermissionService {

    public boolean hasPermi(String permission) {
        if (permission == null || permission.isBlank()) {
            return false;
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getPrincipal() instanceof LoginUser loginUser)) {
            return false;
        }
        if (loginUser.isPlatformAdmin()) {
            return true;
        }
        // The argument is trimmed but the stored codes are not, so " user:add " matches a stored
        // "user:add" but not a stored " user:add".
        return loginUser.getPermissions() != null && loginUser.getPermissions().contains(permission.trim());
    }
}
