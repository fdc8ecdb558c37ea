/*
 * Profile of the signed-in user, with identity, contact data and admin flags.
 */
package com.garmeria.dto;

import lombok.Data;

/**
 * Profile of the signed-in user.
 */
@Data
public class UserProfile {
    private Long userId;
    private Long tenantId;
    private String username;
    private String displayName;
    private String email;
    private String phone;
    private String avatarUrl;
    private Integer status;
    /**
     * This is a primitive, so it defaults to false, whereas the Boolean admin flags below stay
     * null until they are set.
     */
    private boolean admin;
    private Boolean isPlatformAdmin;
    private Boolean isTenantAdmin;
    private Boolean hasPlatformAdminPrivilege;
    private Integer pwdResetRequired;
}
