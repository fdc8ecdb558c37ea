/*
 * Tenant row in sys_tenant with code, name, expiry and contact fields, taking status, timestamps
 * and soft-delete from BaseEntity.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 租户（sys_tenant 无 tenant_id 列） */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_tenant")
public class SysTenant extends BaseEntity {
    @TableId
    private Long id;
    private String tenantCode;
    private String tenantName;
    private LocalDateTime expireTime;
    private String contactName;
    private String contactPhone;
    private String remark;
    /**
     * Redeclares the inherited tenantId as a non-column field, matching the table's lack of a
     * tenant_id column.
     */
    @TableField(exist = false)
    private Long tenantId;
}
