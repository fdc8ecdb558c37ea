/*
 * Exposes generic MyBatis-Plus CRUD for system parameter entities, with no custom queries.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysParam;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysParamMapper extends BaseMapper<SysParam> {
}
