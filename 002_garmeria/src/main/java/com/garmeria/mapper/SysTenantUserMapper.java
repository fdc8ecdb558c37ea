/*
 * Maps tenant membership rows and lists every tenant a user belongs to, regardless of the current
 * tenant.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysTenantUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SysTenantUserMapper extends BaseMapper<SysTenantUser> {

    /**
     * Runs without the tenant filter so that memberships in other tenants are visible.
     * Soft-deleted links are dropped, and ids are sorted ascending, so the first entry is the
     * lowest tenant id.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("""
            SELECT tenant_id
            FROM sys_tenant_user
            WHERE user_id = #{userId}
              AND is_deleted = 0
            ORDER BY tenant_id ASC
            """)
    List<Long> selectTenantIdsByUserIdIgnoreTenant(@Param("userId") Long userId);
}
