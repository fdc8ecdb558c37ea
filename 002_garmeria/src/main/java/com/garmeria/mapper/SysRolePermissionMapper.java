/*
 * Maps the role-permission link table and reads it in both directions, from a permission to its
 * roles and from a role to its permissions.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysRolePermission;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Role ids per permission are de-duplicated, but permission ids per role are not and come back in
 * no set order. Neither query checks a deletion flag or that the ids exist.
 */
@Mapper
public interface SysRolePermissionMapper extends BaseMapper<SysRolePermission> {

    /**
     * 根据权限ID列出关联的角色ID集合
     *
     * @param permId 权限ID
     * @return 角色ID列表
     */
    @Select("""
            SELECT DISTINCT role_id
            FROM sys_role_permission
            WHERE perm_id = #{permId}
            """)
    List<Long> selectRoleIdsByPermId(@Param("permId") Long permId);

    /**
     * 根据角色ID列出关联的权限ID集合
     *
     * @param roleId 角色ID
     * @return 权限ID列表
     */
    @Select("""
            SELECT perm_id
            FROM sys_role_permission
            WHERE role_id = #{roleId}
            """)
    List<Long> selectPermIdsByRoleId(@Param("roleId") Long roleId);
}
