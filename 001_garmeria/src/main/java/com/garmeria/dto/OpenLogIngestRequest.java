/*
 * Log record posted by another system. Only sourceSystem and operation are required to be
 * non-blank, and every other field, including the tenant and the user, may be omitted.
 */
package com.garmeria.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * Log record sent by another system.
 */
@Data
public class OpenLogIngestRequest {
    @NotBlank
    private String sourceSystem;
    private Long tenantId;
    private Long userId;
    private String username;
    private String logType;
    private String moduleName;
    private String actionName;
    @NotBlank
    private String operation;
    private String method;
    private String params;
    private Integer status;
    private String ip;
    private Long duration;
}
