/*
 * Maps permission entities and resolves the permissions a user holds inside one tenant by
 * following user-role and role-permission links.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysPermission;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SysPermissionMapper extends BaseMapper<SysPermission> {

    /**
     * Tenant filtering is written by hand instead of added by the interceptor. The role must
     * belong to the tenant, while a user-role link with a null tenant_id counts for any tenant.
     * Soft-deleted permissions, roles and links are dropped, and DISTINCT collapses a permission
     * reached through several roles into one row.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("""
            SELECT DISTINCT p.*
            FROM sys_permission p
            JOIN sys_role_permission rp ON rp.perm_id = p.perm_id
            JOIN sys_role r ON r.role_id = rp.role_id
            JOIN sys_user_role ur ON ur.role_id = r.role_id
            WHERE p.is_deleted = 0
              AND r.is_deleted = 0
              AND ur.is_deleted = 0
              AND ur.user_id = #{userId}
              AND r.tenant_id = #{tenantId}
              AND (ur.tenant_id = #{tenantId} OR ur.tenant_id IS NULL)
            """)
    List<SysPermission> selectByUserId(@Param("userId") Long userId, @Param("tenantId") Long tenantId);
}
