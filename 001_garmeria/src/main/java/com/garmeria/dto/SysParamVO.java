/*
 * Read view of a SysParam with its timestamps. It lists its fields flatly instead of extending
 * BaseDTO, so it carries no tenantId.
 */
package com.garmeria.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * System parameter.
 */
@Data
public class SysParamVO {
    private Long paramId;
    private String paramKey;
    private String paramValue;
    private String paramType;
    private Integer isSystem;
    private String description;
    private Integer status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
