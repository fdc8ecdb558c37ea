/*
 * Exposes generic MyBatis-Plus CRUD for dictionary item entities, with no custom queries.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysDictItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysDictItemMapper extends BaseMapper<SysDictItem> {
}
