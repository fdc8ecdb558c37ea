/*
 * Exposes generic MyBatis-Plus CRUD for organization entities, with no custom queries.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysOrg;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysOrgMapper extends BaseMapper<SysOrg> {
}
