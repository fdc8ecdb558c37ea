/*
 * Exposes generic MyBatis-Plus CRUD for platform configuration entities, with no custom queries.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysPlatformConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysPlatformConfigMapper extends BaseMapper<SysPlatformConfig> {
}
