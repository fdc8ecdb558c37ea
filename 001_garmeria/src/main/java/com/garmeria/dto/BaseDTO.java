/*
 * Shared tenant, status and timestamp fields that the tenant-scoped DTOs inherit, with accessors
 * generated by Lombok.
 */
package com.garmeria.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * Common fields of tenant-scoped DTOs.
 */
@Data
public class BaseDTO {
    private Long tenantId;
    private Integer status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
