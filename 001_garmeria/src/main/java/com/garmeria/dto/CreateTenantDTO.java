package com.garmeria.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * Creation of a tenant with its administrator.
 */
@Data
public class CreateTenantDTO {
    private String tenantCode;
    private String tenantName;
    private String contactName;
    private String contactPhone;
    private String remark;
    private LocalDateTime expireTime;
}
