/*
 * Join row pairing a user with a role. Unlike SysRolePermission and SysRoleDataScopeOrg, it
 * extends BaseEntity, so it gets tenant, status, timestamp and soft-delete columns.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 用户角色关联 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_user_role")
public class SysUserRole extends BaseEntity {
    @TableId
    private Long id;
    private Long userId;
    private Long roleId;
}
