/*
 * Join row pairing one role with one organisation, with no tenant or fill columns.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/** 角色自定义数据权限的部门 */
@Data
@TableName("sys_role_data_scope_org")
public class SysRoleDataScopeOrg {
    @TableId
    private Long id;
    private Long roleId;
    private Long orgId;
}
