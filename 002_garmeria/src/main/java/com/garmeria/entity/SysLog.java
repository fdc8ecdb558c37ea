/*
 * One row of sys_log, used for both login and operation records. It does not extend BaseEntity, so
 * it has no is_deleted column and its createdAt carries no fill annotation; tenantName is its only
 * non-column field.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 登录日志与操作日志 */
@Data
@TableName("sys_log")
public class SysLog {
    @TableId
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
    /** 非表字段：关联 sys_tenant 查询得到 */
    @TableField(exist = false)
    private String tenantName;
}
