/*
 * Transfer form of a SysLog row, field for field. It includes tenantName, which SysLog gets from a
 * sys_tenant join rather than from a column of its own, and it does not extend BaseDTO.
 */
package com.garmeria.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * Login or operation log record.
 */
@Data
public class SysLogDTO {
    private Long id;
    private Long tenantId;
    private Long userId;
    private String username;
    private String sourceSystem;
    private String logType;
    private String moduleName;
    private String actionName;
    private String operation;
    private String method;
    private String params;
    private Integer status;
    private String ip;
    private Long duration;
    private LocalDateTime createdAt;
    private String tenantName;
}
