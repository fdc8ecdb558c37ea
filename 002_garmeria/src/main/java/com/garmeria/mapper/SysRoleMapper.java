/*
 * Exposes generic MyBatis-Plus CRUD for role entities, with no custom queries.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysRole;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysRoleMapper extends BaseMapper<SysRole> {
}
