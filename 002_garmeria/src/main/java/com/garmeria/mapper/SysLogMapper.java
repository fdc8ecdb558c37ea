/*
 * Persists and queries system log entries. Log writes bypass the tenant filter, while the paged
 * read keeps it and joins in each log's tenant name.
 */
package com.garmeria.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.garmeria.entity.SysLog;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The paged query splices the wrapper's SQL segment after the LEFT JOIN, so a log whose tenant row
 * is missing still appears with a null tenant_name. The module-name query adds its tenant
 * condition only when tenantId is non-null, so passing null lists modules across all tenants.
 */
@Mapper
public interface SysLogMapper extends BaseMapper<SysLog> {

    /**
     * Overrides the inherited insert only to attach the tenant-ignore flag, so the interceptor
     * leaves the log row's tenant_id exactly as the caller set it.
     */
    @Override
    @InterceptorIgnore(tenantLine = "true")
    int insert(SysLog sysLog);

    /**
     * 分页查询日志，包含租户名称
     */
    @Select("SELECT l.*, t.tenant_name FROM sys_log l LEFT JOIN sys_tenant t ON l.tenant_id = t.id ${ew.customSqlSegment}")
    IPage<SysLog> selectPageWithTenant(IPage<SysLog> page, @Param("ew") Wrapper<SysLog> queryWrapper);

    /**
     * 查询所有操作日志中的模块名称（去重）
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("""
            <script>
            SELECT DISTINCT module_name
            FROM sys_log
            WHERE log_type = 'OPERATION'
              AND module_name IS NOT NULL
              AND module_name != ''
              <if test="tenantId != null">
                AND tenant_id = #{tenantId}
              </if>
            ORDER BY module_name
            </script>
            """)
    List<String> selectDistinctModuleNames(@Param("tenantId") Long tenantId);
}
