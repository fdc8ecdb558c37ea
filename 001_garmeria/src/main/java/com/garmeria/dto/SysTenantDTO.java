/*
 * Tenant DTO whose own key is id, which is separate from the tenantId inherited from BaseDTO.
 * expireTime holds the tenant's expiry.
 */
package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDateTime;

/**
 * Tenant.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysTenantDTO extends BaseDTO {
    private Long id;
    private String tenantCode;
    private String tenantName;
    private LocalDateTime expireTime;
    private String contactName;
    private String contactPhone;
    private String remark;
}
