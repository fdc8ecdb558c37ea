/*
 * Result of signing tokens: access and refresh tokens with their lifetimes, the signed-in user,
 * and the tenants they can switch to, built through Lombok's builder.
 */
package com.garmeria.dto;

import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * Token signing result.
 */
@Data
@Builder
public class TokenResponse {
    private String accessToken;
    private String refreshToken;
    private long accessExpiresInMinutes;
    private long refreshExpiresInDays;
    private List<TenantInfo> availableTenants;
    private SysUserDTO user;

    /**
     * Each entry pairs a tenant's id with its code and name.
     */
    @Data
    @Builder
    public static class TenantInfo {
        private Long tenantId;
        private String tenantCode;
        private String tenantName;
    }
}
