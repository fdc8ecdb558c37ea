/*
 * Maps tenant entities and loads a tenant by primary key outside the tenant filter.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garmeria.entity.SysTenant;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SysTenantMapper extends BaseMapper<SysTenant> {
    
    /**
     * Reads the row by id with the tenant-line interceptor skipped and no status or deletion
     * filter, returning null when no row has that id.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT * FROM sys_tenant WHERE id = #{id}")
    SysTenant selectByIdIgnoreTenant(@Param("id") Long id);
}
