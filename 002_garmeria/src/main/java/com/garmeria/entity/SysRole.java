/*
 * Role row in sys_role with a code, name, remark and data-scope type string, plus tenant and
 * common columns from BaseEntity.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 角色 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_role")
public class SysRole extends BaseEntity {
    @TableId
    private Long roleId;
    private String roleCode;
    private String roleName;
    private String remark;
    private String dataScopeType;
}
