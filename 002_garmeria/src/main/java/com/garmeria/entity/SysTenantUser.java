/*
 * Membership row in sys_tenant_user that links a user to a tenant and an organisation.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 用户与租户（及部门）的关联 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_tenant_user")
public class SysTenantUser extends BaseEntity {
    @TableId
    private Long id;
    private Long userId;
    /**
     * Declared again here with the same insert fill as BaseEntity, so this entity keeps tenantId
     * as a real, auto-filled column.
     */
    @TableField(fill = FieldFill.INSERT)
    private Long tenantId;
    private Long orgId;
    @TableField(exist = false)
    private String orgName;
}
