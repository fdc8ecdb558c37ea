/*
 * Result of an access-token check. When valid is false, message carries the reason.
 * JwtAuthenticationFilter turns a valid result into a LoginUser and treats a null permissions set
 * as empty.
 */
package com.garmeria.dto;

import lombok.Data;

import java.util.Set;

/**
 * Result of an access-token check.
 */
@Data
public class InternalAuthCheckResponse {
    private boolean valid;
    private Long userId;
    private Long tenantId;
    private String username;
    private boolean platformAdmin;
    private boolean tenantAdmin;
    private Set<String> permissions;
    private String message;
}
