/*
 * Principal object from which the security providers and PermissionService read the current user's
 * ids, admin flags and permission codes.
 */
package com.garmeria.security;

import java.util.Set;

import lombok.Data;

/**
 * 当前登录用户（SecurityContext 中的 principal）。
 */
@Data
public class LoginUser {

    private Long userId;
    private Long tenantId;
    private String username;
    private String displayName;
    private boolean platformAdmin;
    private boolean tenantAdmin;
    private Set<String> permissions;

    /**
     * displayName is not a constructor argument and stays null until its setter runs; permissions
     * may be null, which PermissionService treats as holding none.
     */
    public LoginUser(Long userId, Long tenantId, String username, boolean platformAdmin, boolean tenantAdmin,
                     Set<String> permissions) {
        this.userId = userId;
        this.tenantId = tenantId;
        this.username = username;
        this.platformAdmin = platformAdmin;
        this.tenantAdmin = tenantAdmin;
        this.permissions = permissions;
    }
}
