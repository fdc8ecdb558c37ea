/*
 * Maps role-to-organization data scope links and lists the organization ids attached to one role.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysRoleDataScopeOrg;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Ids come back sorted by link id ascending, with duplicates kept and an empty list when the role
 * has no links.
 */
@Mapper
public interface SysRoleDataScopeOrgMapper extends BaseMapper<SysRoleDataScopeOrg> {

    /**
     * 根据角色ID列出组织ID集合
     *
     * @param roleId 角色ID
     * @return 组织ID列表
     */
    @Select("""
            SELECT org_id
            FROM sys_role_data_scope_org
            WHERE role_id = #{roleId}
            ORDER BY id ASC
            """)
    List<Long> selectOrgIdsByRoleId(@Param("roleId") Long roleId);
}
