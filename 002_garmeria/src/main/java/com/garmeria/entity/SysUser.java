/*
 * User account row in sys_user, holding a password hash, profile fields and the platform-admin
 * flag. Tenant, org, memberships and roles are non-column fields.
 */
package com.garmeria.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 用户（sys_user 无 tenant_id 列） */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_user")
public class SysUser extends BaseEntity {
    @TableId
    private Long userId;
    private String username;
    /**
     * Only the hash is stored, whereas SysUserDTO exposes a write-only password field instead.
     */
    private String passwordHash;
    private String displayName;
    private String email;
    private String phone;
    private String avatarUrl;
    private Integer pwdResetRequired;
    private Boolean isPlatformAdmin;
    /** 非表字段：来自 sys_tenant_user 关联查询 */
    @TableField(exist = false)
    private Long tenantId;
    @TableField(exist = false)
    private Long orgId;
    @TableField(exist = false)
    private List<SysTenantUser> memberships;
    @TableField(exist = false)
    private List<SysRole> roles;
}
