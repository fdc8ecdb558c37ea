/*
 * Join row pairing one role with one permission, with no tenant, status or timestamp columns.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/** 角色权限关联 */
@Data
@TableName("sys_role_permission")
public class SysRolePermission {
    @TableId
    private Long id;
    private Long roleId;
    private Long permId;
}
