/*
 * Manages user-role links through hard deletes, a tenant-admin check and lookups between users and
 * roles. The deletes remove rows outright instead of setting is_deleted, while the selects skip
 * rows already flagged as deleted.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysUserRole;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SysUserRoleMapper extends BaseMapper<SysUserRole> {

    /**
     * Removes one link matched on role, user and tenant together, so a link stored with a null
     * tenant_id never passes the equality test and is kept.
     */
    @Delete("""
            DELETE FROM sys_user_role
            WHERE role_id = #{roleId} AND user_id = #{userId} AND tenant_id = #{tenantId}
            """)
    int physicalDelete(@Param("roleId") Long roleId, @Param("userId") Long userId, @Param("tenantId") Long tenantId);

    /**
     * Clears every role link a user has in one tenant and returns the number of rows removed.
     * Links with a null tenant_id are not matched.
     */
    @Delete("""
            DELETE FROM sys_user_role
            WHERE user_id = #{userId} AND tenant_id = #{tenantId}
            """)
    int physicalDeleteByUserIdAndTenantId(@Param("userId") Long userId, @Param("tenantId") Long tenantId);

    /**
     * Counts active links from the user to a TENANT_ADMIN role owned by the tenant, and also
     * accepts links with a null tenant_id, as the permission lookup does. A result above zero
     * means the user holds that role in the tenant.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("""
            SELECT COUNT(1)
            FROM sys_user_role ur
            JOIN sys_role r ON r.role_id = ur.role_id
            WHERE ur.user_id = #{userId}
              AND (ur.tenant_id = #{tenantId} OR ur.tenant_id IS NULL)
              AND ur.is_deleted = 0
              AND r.is_deleted = 0
              AND r.tenant_id = #{tenantId}
              AND r.role_code = 'TENANT_ADMIN'
            """)
    Long countTenantAdminRole(@Param("userId") Long userId, @Param("tenantId") Long tenantId);

    /**
     * DISTINCT returns each user once even when several links join them to the role, and
     * soft-deleted links are skipped.
     */
    @Select("""
            SELECT DISTINCT ur.user_id
            FROM sys_user_role ur
            WHERE ur.role_id = #{roleId}
              AND ur.is_deleted = 0
            """)
    List<Long> selectUserIdsByRoleId(@Param("roleId") Long roleId);

    /**
     * Matches tenant_id by equality, so links with a null tenant_id are left out here even though
     * the admin and permission queries accept them.
     */
    @Select("""
            SELECT ur.role_id
            FROM sys_user_role ur
            WHERE ur.user_id = #{userId}
              AND ur.tenant_id = #{tenantId}
              AND ur.is_deleted = 0
            """)
    List<Long> selectRoleIdsByUserIdAndTenantId(@Param("userId") Long userId, @Param("tenantId") Long tenantId);
}
