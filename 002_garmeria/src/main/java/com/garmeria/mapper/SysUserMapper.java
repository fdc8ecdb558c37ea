/*
 * MyBatis-Plus mapper for sys_user that adds hand-written SELECTs, each skipping rows whose
 * is_deleted is not 0 on every table it joins. Four of the five carry InterceptorIgnore for the
 * tenant line, so they read rows across tenants unless their own SQL filters by tenant.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.dto.TokenResponse;
import com.garmeria.entity.SysUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SysUserMapper extends BaseMapper<SysUser> {
    /**
     * Has no InterceptorIgnore, so a registered tenant-line interceptor still applies here, and
     * both the role link and the user must be undeleted.
     */
    @Select("""
            SELECT u.*
            FROM sys_user u
            JOIN sys_user_role ur ON u.user_id = ur.user_id
            WHERE ur.role_id = #{roleId}
              AND ur.is_deleted = 0
              AND u.is_deleted = 0
            """)
    List<SysUser> selectUsersByRoleId(@Param("roleId") Long roleId);

    /**
     * Gives null when no undeleted user matches; if the username matches in several tenants,
     * MyBatis throws TooManyResultsException.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT * FROM sys_user WHERE username = #{username} AND is_deleted = 0")
    SysUser selectByUsernameIgnoreTenant(@Param("username") String username);

    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT * FROM sys_user WHERE user_id = #{userId} AND is_deleted = 0")
    SysUser selectByIdIgnoreTenant(@Param("userId") Long userId);

    /**
     * The script wrapper enables the if element: a null orgId drops the org filter and returns the
     * tenant's users from every org.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("<script>SELECT u.*, tu.org_id as orgId, tu.tenant_id as tenantId FROM sys_user u " +
            "JOIN sys_tenant_user tu ON u.user_id = tu.user_id " +
            "WHERE tu.tenant_id = #{tenantId} " +
            "<if test='orgId != null'> AND tu.org_id = #{orgId} </if> " +
            "AND u.is_deleted = 0 AND tu.is_deleted = 0</script>")
    List<SysUser> selectUsersByTenant(@Param("tenantId") Long tenantId, @Param("orgId") Long orgId);

    /**
     * Lists each tenant the user belongs to, lowest id first; duplicate undeleted membership rows
     * would repeat a tenant.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("""
            SELECT t.id as tenantId, t.tenant_code as tenantCode, t.tenant_name as tenantName
            FROM sys_tenant t
            JOIN sys_tenant_user tu ON t.id = tu.tenant_id
            JOIN sys_user u ON u.user_id = tu.user_id
            WHERE u.username = #{username} AND u.is_deleted = 0 AND tu.is_deleted = 0 AND t.is_deleted = 0
            ORDER BY t.id ASC
            """)
    List<TokenResponse.TenantInfo> selectTenantsByUsername(@Param("username") String username);
}
